package sx.microservices.secure.jwt;

import io.micronaut.context.AbstractInitializableBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Map;

/**
 * Bean definition references for {@link sx.microservices.secure.jwt.KeyCloakSSORSAPublicKeyProvider} .
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $KeyCloakSSORSAPublicKeyProvider$Definition$Reference extends AbstractInitializableBeanDefinitionReference {

  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata((Map) AnnotationUtil.mapOf("javax.inject.Singleton", Collections.EMPTY_MAP),(Map) AnnotationUtil.mapOf("javax.inject.Scope", Collections.EMPTY_MAP),(Map) AnnotationUtil.mapOf("javax.inject.Scope", Collections.EMPTY_MAP),(Map) AnnotationUtil.mapOf("javax.inject.Singleton", Collections.EMPTY_MAP),(Map) AnnotationUtil.mapOf("javax.inject.Scope", AnnotationUtil.internListOf("javax.inject.Singleton")),false,true);

  public $KeyCloakSSORSAPublicKeyProvider$Definition$Reference() {
    super("sx.microservices.secure.jwt.KeyCloakSSORSAPublicKeyProvider", "sx.microservices.secure.jwt.$KeyCloakSSORSAPublicKeyProvider$Definition", $ANNOTATION_METADATA, false, false, false, false, true, false, false, false);
  }

  @Override
  public BeanDefinition load() {
    return new $KeyCloakSSORSAPublicKeyProvider$Definition();
  }

  @Override
  public Class getBeanDefinitionType() {
    return $KeyCloakSSORSAPublicKeyProvider$Definition.class;
  }

  @Override
  public Class getBeanType() {
    return KeyCloakSSORSAPublicKeyProvider.class;
  }
}
