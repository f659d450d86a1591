/*
 * Configures WebFlux with a custom request-mapping handler mapping, a custom locale resolver, and
 * one Jackson JSON encoder shared by the default codecs and the default views. That encoder wraps
 * the ObjectMapper, which, when no other ObjectMapper bean exists, is built from the Spring Boot
 * builder, ignores unknown properties and gets a serializer modifier. The modifier picks null
 * output by property type: empty string for String and Date, empty array for arrays and
 * collections, JSON null otherwise. String values are HTML-escaped unless marked with XssParameter
 * whose xss() is false.
 */
package org.galrerex.stone.stoneComEx.common.component.server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.reactive.accept.RequestedContentTypeResolver;
import org.springframework.web.reactive.config.ViewResolverRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurationSupport;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.reactive.result.view.HttpMessageWriterView;
import org.springframework.web.server.i18n.LocaleContextResolver;
import org.springframework.web.util.HtmlUtils;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.component.base.XssParameter;

@Configuration
public class SimpleFluxWebConfig extends WebFluxConfigurationSupport {

   @Autowired
   private ObjectMapper objectMapper;
   @Autowired
   private Jackson2JsonEncoder jackson2JsonEncoder;

   @Bean
   public RequestMappingHandlerMapping requestMappingHandlerMapping(RequestedContentTypeResolver requestedContentTypeResolver) {
      // Order 0 puts this mapping ahead of mappings with higher order values, since lower values
      // win in Spring ordering.
      RequestMappingHandlerMapping mapping = new SimpleFluxRequestMappingHandlerMapping();
      // 定义顺序
      mapping.setOrder(0);
      mapping.setContentTypeResolver(requestedContentTypeResolver);
      // CORS settings come from the superclass registry, so mappings added through addCorsMappings
      // apply to this handler mapping too.
      mapping.setCorsConfigurations(getCorsConfigurations());
      return mapping;
   }

   @Override
   protected LocaleContextResolver createLocaleContextResolver() {
      return new FluxLocaleResolver();
   }

   @Override
   protected void configureViewResolvers(ViewResolverRegistry registry) {
      // Handlers that return a model without a named view are rendered as JSON by the shared
      // encoder.
      registry.defaultViews(new HttpMessageWriterView(jackson2JsonEncoder));
   }

   @Override
   protected void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
      // Replacing the default Jackson encoder makes response bodies go through the same modified
      // mapper as the views.
      configurer.defaultCodecs().jackson2JsonEncoder(jackson2JsonEncoder);
   }

   @Bean
   protected Jackson2JsonEncoder jackson2JsonEncoder() {
      // Built from the autowired ObjectMapper field, so it carries the null and escaping rules set
      // in objectMapper().
      return new Jackson2JsonEncoder(objectMapper);
   }

   @Bean
   @Primary
   @ConditionalOnClass(ObjectMapper.class)
   @ConditionalOnMissingBean(ObjectMapper.class)
   public ObjectMapper objectMapper(Jackson2ObjectMapperBuilder builder) {
      ObjectMapper objectMapper = builder.build();
      // Unknown JSON fields in request bodies are skipped instead of raising an error.
      objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      // withSerializerModifier returns a new factory rather than changing the current one, so it
      // must be set back on the mapper or the modifier is never used.
      objectMapper.setSerializerFactory(objectMapper.getSerializerFactory().withSerializerModifier(new FastJsonSerializerFeatureCompatibleForJackson()));
      return objectMapper;
   }


   /**
    * simulate fastjson's {@link SerializerFeature#WriteNullStringAsEmpty} and {@link SerializerFeature#WriteNullListAsEmpty} and {@link SerializerFeature#WriteMapNullValue}
    */
   private class FastJsonSerializerFeatureCompatibleForJackson extends BeanSerializerModifier {

      private JsonSerializer<Object> nullStringJsonSerializer = new NullStringJsonSerializer();
      private JsonSerializer<Object> nullNumberJsonSerializer = new NullNumberJsonSerializer();
      private JsonSerializer<Object> nullObjectJsonSerializer = new NullObjectJsonSerializer();
      private JsonSerializer<Object> nullListJsonSerializer = new NullListJsonSerializer();
      private JsonSerializer<Object> xssStringJsonSerializer = new XssStringJsonSerializer();

      @Override
      public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
         beanProperties.stream().forEach((writer) -> {
            JavaType propertyType = writer.getMember().getType();
            XssParameter xssParameter = writer.getAnnotation(XssParameter.class);
            Class<?> clazz = propertyType.getRawClass();
            // With no annotation, or with xss() true, the escaping serializer is set; with xss()
            // false the default string serializer stays. For example "<b>" becomes "&lt;b&gt;",
            // and a null becomes "".
            if (clazz.equals(String.class)) {
               if (ValueUtils.isNull(xssParameter)) {
                  writer.assignSerializer(xssStringJsonSerializer);
               } else {
                  if (ValueUtils.isNotNull(xssParameter) && xssParameter.xss()) {
                     writer.assignSerializer(xssStringJsonSerializer);
                  }
               }
               writer.assignNullSerializer(nullStringJsonSerializer);
            } else if (clazz.equals(Date.class)) {
               // Only null dates are changed, to ""; non-null dates keep Jackson's default date
               // output.
               writer.assignNullSerializer(nullStringJsonSerializer);
            } else if (clazz.equals(Integer.class) || clazz.equals(Long.class) || clazz.equals(Double.class) || clazz.equals(Float.class) || Number.class.isAssignableFrom(clazz)) {
               writer.assignNullSerializer(nullNumberJsonSerializer);
            } else {
               // Arrays, List, Set and any collection-like type give [] when null; a Map is not
               // collection-like and gets JSON null.
               if (clazz.isArray() || clazz.equals(List.class) || clazz.equals(Set.class) || propertyType.isCollectionLikeType()) {
                  writer.assignNullSerializer(nullListJsonSerializer);
               } else {
                  // JSON null here is the same output Jackson writes by default.
                  writer.assignNullSerializer(nullObjectJsonSerializer);
               }
            }
         });
         return beanProperties;
      }

      private class NullStringJsonSerializer extends JsonSerializer<Object> {

         @Override
         public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (ValueUtils.isNull(value)) {
               jsonGenerator.writeString("");
            } else {
               jsonGenerator.writeObject(value);
            }
         }
      }

      private class NullNumberJsonSerializer extends JsonSerializer<Object> {

         @Override
         public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (ValueUtils.isNull(value)) {
               jsonGenerator.writeObject(null);
            } else {
               jsonGenerator.writeObject(value);
            }
         }
      }

      private class NullObjectJsonSerializer extends JsonSerializer<Object> {

         @Override
         public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (ValueUtils.isNull(value)) {
               jsonGenerator.writeObject(null);
            } else {
               jsonGenerator.writeObject(value);
            }
         }
      }

      private class NullListJsonSerializer extends JsonSerializer<Object> {

         @Override
         public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            if (ValueUtils.isNull(value)) {
               // A start followed directly by an end gives an empty array, [].
               jsonGenerator.writeStartArray();
               jsonGenerator.writeEndArray();
            } else {
               jsonGenerator.writeObject(value);
            }
         }
      }

      private class XssStringJsonSerializer extends JsonSerializer<Object> {

         @Override
         public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            //防止返回前端xss攻击
            if (ValueUtils.isNotNull(value)) {
               // htmlEscape turns characters such as <, >, & and quotes into entity references, so
               // "<script>" is sent as "&lt;script&gt;".
               String encodedValue = HtmlUtils.htmlEscape(ValueUtils.isStringNull(value.toString()));
               jsonGenerator.writeString(encodedValue);
            } else {
               // A null that reaches this value serializer is written as "", the same as the
               // string null serializer.
               jsonGenerator.writeString("");
            }
         }
      }
   }
}
