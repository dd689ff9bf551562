package sx.microservices.secure.jwt;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;

import java.util.Optional;

/**
 * Factory classes for {@link sx.microservices.secure.jwt.KeyCloakSSORSAPublicKeyProvider} .
 */
@Generated
class $KeyCloakSSORSAPublicKeyProvider$Definition extends AbstractInitializableBeanDefinition<KeyCloakSSORSAPublicKeyProvider> implements BeanFactory<KeyCloakSSORSAPublicKeyProvider> {
  private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(KeyCloakSSORSAPublicKeyProvider.class, "<init>", null, null, false);

  @Override
  public KeyCloakSSORSAPublicKeyProvider build(BeanResolutionContext resolutionContext, BeanContext context,
      BeanDefinition<KeyCloakSSORSAPublicKeyProvider> definition) {
    return (KeyCloakSSORSAPublicKeyProvider) injectBean(resolutionContext, context, new KeyCloakSSORSAPublicKeyProvider());
  }

  @Override
  protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
    return super.injectBean(resolutionContext, context, bean);
  }

  public $KeyCloakSSORSAPublicKeyProvider$Definition() {
    this(KeyCloakSSORSAPublicKeyProvider.class, $CONSTRUCTOR);
  }

  protected $KeyCloakSSORSAPublicKeyProvider$Definition(Class<KeyCloakSSORSAPublicKeyProvider> beanType,
      AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
    super(
    /* ClassValue */ beanType,
    /* MethodOrFieldReference */ constructor,
    /* AnnotationMetadata */ $KeyCloakSSORSAPublicKeyProvider$Definition$Reference.$ANNOTATION_METADATA,
    /* MethodOrFieldReference[] */ null,
    /* Map<String, ClassValue> */ null,
    /* MethodOrFieldReference[] */ null,
    /* MethodOrFieldReference[] */ null,
    /* MethodOrFieldReference[] */ null,
    /* Optional<String> */ Optional.of("javax.inject.Singleton"),
    /* boolean */ false,
    /* boolean */ false,
    /* boolean */ false,
    /* boolean */ true,
    /* boolean */ false,
    /* boolean */ false,
    /* boolean */ false,
        false);
  }
}
