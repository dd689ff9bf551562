package sx.microservices.secure.micronaut.signatureconfig;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;

import java.util.Optional;

import sx.microservices.secure.jwt.TokenValidator;

@Generated
class $KeyCloakRSASignatureConfiguration$Definition extends AbstractInitializableBeanDefinition implements BeanFactory {
   private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

   public Object build(BeanResolutionContext resolutionContext, BeanContext beanContext, BeanDefinition definition) {
      return this.injectBean(resolutionContext, beanContext, new KeyCloakRSASignatureConfiguration((TokenValidator)super.getBeanForConstructorArgument(resolutionContext, beanContext, 0, null)));
   }

   @Override
   protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
      return super.injectBean(resolutionContext, beanContext, bean);
   }

   public $KeyCloakRSASignatureConfiguration$Definition() {
      this(KeyCloakRSASignatureConfiguration.class, $CONSTRUCTOR);
   }

   protected $KeyCloakRSASignatureConfiguration$Definition(Class beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
      super(beanType, constructor, $KeyCloakRSASignatureConfiguration$Definition$Reference.$ANNOTATION_METADATA, null, null, null, null, null, Optional.of("javax.inject.Singleton"), false, false, false, true, false, false, false, false);
   }

   static {
      $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(KeyCloakRSASignatureConfiguration.class, "<init>", new Argument[]{Argument.of(TokenValidator.class, "tokenValidator")}, null, false);
   }
}
