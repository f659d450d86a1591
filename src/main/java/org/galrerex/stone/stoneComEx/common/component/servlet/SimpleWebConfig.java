/*
 * Sets up Spring MVC in three parts: a custom request-mapping handler mapping carrying the
 * interceptors, content negotiation and path-matching settings; a converter list with a UTF-8
 * text/html string converter first and the Jackson converter last; and a primary ObjectMapper. A
 * serializer modifier on that ObjectMapper rewrites each bean property Jackson serializes. String
 * values are HTML-escaped unless the property carries XssParameter with xss=false. Null values
 * become "", 0, [] or null depending on the declared type. The Jackson converter bean is built
 * from that mapper, so JSON responses get these rules.
 */
package org.galrerex.stone.stoneComEx.common.component.servlet;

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
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.resource.ResourceUrlProvider;
import org.springframework.web.util.HtmlUtils;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.component.base.XssParameter;
import org.galrerex.stone.stoneComEx.common.filter.servlet.LoggingInterceptor;

/**
 * WEB运行环境配置
 */
@Configuration
public class SimpleWebConfig extends WebMvcConfigurationSupport {

    /**
     * 重写requestMappingHandlerMapping
     * 自定义 mapping
     *
     * @param mvcContentNegotiationManager ContentNegotiationManager 内容协商
     * @param mvcConversionService FormattingConversionService 类型转换
     * @param mvcResourceUrlProvider ResourceUrlProvider  静态资源路径
     * @return RequestMappingHandlerMapping
     */
    @Bean
    public RequestMappingHandlerMapping requestMappingHandlerMapping( ContentNegotiationManager mvcContentNegotiationManager,
                                                                      FormattingConversionService mvcConversionService,
                                                                      ResourceUrlProvider mvcResourceUrlProvider) {
        // 采用自定义
        RequestMappingHandlerMapping handlerMapping = new SimpleRequestMappingHandlerMapping();
        // Order 0 places this mapping ahead of handler mappings with higher order values, so it is
        // asked first to resolve a request.
        handlerMapping.setOrder(0);
        // getInterceptors gathers what addInterceptors registers, which is how LoggingInterceptor
        // ends up on every mapped handler.
        handlerMapping.setInterceptors(getInterceptors(mvcConversionService, mvcResourceUrlProvider));
        // The manager comes from the superclass's mvcContentNegotiationManager() method.
        handlerMapping.setContentNegotiationManager(mvcContentNegotiationManager());

        // Each path-matching option is copied only when the configurer set it (non-null); unset
        // options keep the handler mapping's own defaults.
        PathMatchConfigurer configurer = getPathMatchConfigurer();
        if (configurer.isUseSuffixPatternMatch() != null) {
            handlerMapping.setUseSuffixPatternMatch(configurer.isUseSuffixPatternMatch());
        }
        if (configurer.isUseRegisteredSuffixPatternMatch() != null) {
            handlerMapping.setUseRegisteredSuffixPatternMatch(configurer.isUseRegisteredSuffixPatternMatch());
        }
        if (configurer.isUseTrailingSlashMatch() != null) {
            handlerMapping.setUseTrailingSlashMatch(configurer.isUseTrailingSlashMatch());
        }
        if (configurer.getPathMatcher() != null) {
            handlerMapping.setPathMatcher(configurer.getPathMatcher());
        }
        if (configurer.getUrlPathHelper() != null) {
            handlerMapping.setUrlPathHelper(configurer.getUrlPathHelper());
        }
        return handlerMapping;
    }


    /**
     * 默认处理方式: jackjson 以application/json为主
     *
     * @param objectMapper ObjectMapper
     * @return MappingJackson2HttpMessageConverter
     */
    @Bean
    public MappingJackson2HttpMessageConverter MappingJackson2HttpMessageConverter(ObjectMapper objectMapper) {
        // Built on the injected ObjectMapper, so JSON bodies written by this converter go through
        // the null replacement and escaping configured in objectMapper below.
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter(objectMapper);
        // This list replaces the converter's default media types, so it writes JSON both when
        // application/json and when text/html is acceptable, always declaring UTF-8.
        converter.setSupportedMediaTypes(
                Arrays.asList( new MediaType("text", "html", Charset.forName("UTF-8")),
                        new MediaType("application", "json", Charset.forName("UTF-8"))
                ));
        return converter;
    }


    /**
     * 纯字符串处理方式
     *
     * @return StringHttpMessageConverter
     */
    @Bean
    public StringHttpMessageConverter StringHttpMessageConverter() {
        // The default supported types are replaced by text/html in UTF-8 alone, so this converter
        // handles only content types compatible with text/html.
        StringHttpMessageConverter converter = new StringHttpMessageConverter();
        // 需要修改这里默认的文本处理的编码
        converter.setSupportedMediaTypes(
                Arrays.asList(new MediaType("text", "html", Charset.forName("UTF-8")))
        );
        return converter;
    }

    /**
     * The Jackson converter bean defined above, injected so extendMessageConverters can append
     * that same instance.
     */
    @Autowired
    MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter;

    /**
     * springboot对MessageConverter 需要重写的方法
     */
    @Override
    public void extendMessageConverters( List<HttpMessageConverter<?>> converters) {

        // Calling the @Bean method inside this @Configuration class returns the container's
        // instance; index 0 makes String return values go to this converter before any JSON
        // converter.
        converters.add( 0, StringHttpMessageConverter() );
        // 移除已有的 MappingJackson2HttpMessageConverter, 重新添加到最后
        converters.removeIf( httpMessageConverter -> httpMessageConverter instanceof  MappingJackson2HttpMessageConverter);
        converters.add( mappingJackson2HttpMessageConverter );
    }

    /**
     * 加入拦截器
     *
     * @param registry InterceptorRegistry
     */
    @Override
    protected void addInterceptors( InterceptorRegistry registry ) {
        // No path patterns are given, so the interceptor runs for every request this mapping
        // handles.
        registry.addInterceptor( new LoggingInterceptor()  );
    }


    /**
     * objectMapper 配置
     *
     * @param builder Jackson2ObjectMapperBuilder
     * @return ObjectMapper
     */
    @Bean
    @Primary //相同类型, 优先注入
    @ConditionalOnClass(ObjectMapper.class)
    @ConditionalOnMissingBean(ObjectMapper.class)
    public ObjectMapper objectMapper( Jackson2ObjectMapperBuilder builder ) {
        // Builder settings are applied first; unknown JSON fields are then ignored instead of
        // failing deserialization.
        ObjectMapper objectMapper = builder.build();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // withSerializerModifier returns a new factory rather than changing the current one, so it
        // must be set back on the mapper for the modifier to take effect.
        objectMapper.setSerializerFactory( objectMapper.getSerializerFactory().withSerializerModifier(new FastJsonSerializerFeatureCompatibleForJackson()) );
        return objectMapper;
    }

    /**
     * 解决前端jackson null值问题-》自旋转
     */
    private class FastJsonSerializerFeatureCompatibleForJackson extends BeanSerializerModifier {
        /**
         * One instance of each serializer is shared by all properties of all beans; none of them
         * hold per-call state.
         */
        private JsonSerializer<Object> nullStringJsonSerializer = new NullStringJsonSerializer();

        private JsonSerializer<Object> nullNumberJsonSerializer = new NullNumberJsonSerializer();

        private JsonSerializer<Object> nullObjectJsonSerializer = new NullObjectJsonSerializer();

        private JsonSerializer<Object> nullListJsonSerializer = new NullListJsonSerializer();

        private JsonSerializer<Object> xssStringJsonSerializer = new XssStringJsonSerializer();

        /**
         *
         * @param config SerializationConfig
         * @param beanDesc BeanDescription
         * @param beanProperties List<BeanPropertyWriter>
         * @return List<BeanPropertyWriter>
         */
        @Override
        public List<BeanPropertyWriter> changeProperties( SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties ) {
            // Each writer is changed in place and the same list is returned. The branch is picked
            // from the property's declared raw class, not from the runtime value.
            beanProperties.stream().forEach(writer -> {
                JavaType propertyType = writer.getMember().getType();
                // Null when the property is not annotated; that case is treated like xss=true
                // below.
                XssParameter xssParameter = writer.getAnnotation(XssParameter.class);
                //String
                Class<?> clazz = propertyType.getRawClass();
                // Example: a String field holding "a<b" is written "a&lt;b", and a null one is
                // written "". With @XssParameter(xss=false) the value is written as is, but null
                // still becomes "".
                if (clazz.equals(String.class) ) {
                    //处理xss攻击, 未标注或 xss=true 时转义
                    if ( ValueUtils.isNull(xssParameter) ) {
                        writer.assignSerializer(xssStringJsonSerializer);
                    }else if( ValueUtils.isNotNull(xssParameter) && xssParameter.xss()) {
                        writer.assignSerializer(xssStringJsonSerializer);
                    }
                    // 处理空值
                    writer.assignNullSerializer(nullStringJsonSerializer);
                } else if (clazz.equals(Date.class) //date->string
                ) {
                    // Only null dates become ""; non-null dates keep the mapper's own date format.
                    writer.assignNullSerializer(nullStringJsonSerializer);
                }  //number
                else if (clazz.equals(Integer.class) || clazz.equals(Long.class) ||clazz.equals(Double.class)
                        || clazz.equals(Float.class) || Number.class.isAssignableFrom(clazz) ) {
                    // Number.class.isAssignableFrom also catches BigDecimal, BigInteger and other
                    // Number subclasses. Primitive fields such as int are not Number subclasses
                    // and reach the final branch, but they are never null.
                    writer.assignNullSerializer(nullNumberJsonSerializer);
                }
                //集合 list map set
                else if (clazz.isArray() ||clazz.equals(List.class) || clazz.equals(Set.class)
                        || propertyType.isCollectionLikeType()
                ) {
                    // A null array, List, Set or other collection-like property becomes []. A Map
                    // is map-like rather than collection-like in Jackson, so a null Map falls to
                    // the last branch and stays null.
                    writer.assignNullSerializer(nullListJsonSerializer);
                }
                else {//others
                    // Any other type keeps JSON null, written through the shared serializer.
                    writer.assignNullSerializer(nullObjectJsonSerializer);//other
                }
            });
            return beanProperties;
        }

        /**
         * 处理string类型的null, 转换为 ""
         */
        private class NullStringJsonSerializer  extends JsonSerializer<Object>{
            //当序列化null字段时，使用空字符串"" 替代
            @Override
            public void serialize( Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException {
                // Jackson calls an assigned null serializer only for null property values, so the
                // non-null branch is a fallback that writes through the generator's codec.
                if ( ValueUtils.isNull(value) ) {
                    jsonGenerator.writeString("");
                } else {
                    jsonGenerator.writeObject(value);
                }

            }
        }

        /**
         * 对数组集合的空处理
         */
        private class NullListJsonSerializer extends JsonSerializer<Object> {

            @Override
            public void serialize( Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException {

                // A null collection is written as an empty array [] instead of null.
                if ( ValueUtils.isNull(value)) {
                    jsonGenerator.writeStartArray();
                    jsonGenerator.writeEndArray();
                }else {
                    jsonGenerator.writeObject(value);
                }
            }
        }

        /**
         * 对象的空处理
         */
        private class NullObjectJsonSerializer extends JsonSerializer<Object> {

            @Override
            public void serialize( Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException {
                // Writes plain JSON null, the same output Jackson gives by default.
                if ( ValueUtils.isNull(value) ) {
                    jsonGenerator.writeObject(null);
                } else {
                    jsonGenerator.writeObject(value);
                }
            }
        }

        /**
         * 对字符串值中存在xss攻击时, 进行对应的处理
         */
        private class XssStringJsonSerializer extends JsonSerializer<Object> {

            @Override
            public void serialize( Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException {
                // Registered as the value serializer, so it receives non-null Strings; nulls on
                // these properties go to the null serializer and come out as "". The text passes
                // through ValueUtils.isStringNull before htmlEscape turns characters such as < > &
                // " into entities.
                if ( ValueUtils.isNotNull(value) ) {
                    String encodedValue = HtmlUtils.htmlEscape( ValueUtils.isStringNull(value.toString()) );
                    jsonGenerator.writeString( encodedValue );
                }else {
                    jsonGenerator.writeString("");
                }
            }
        }

        /**
         * 数字空值处理
         */
        private class NullNumberJsonSerializer extends JsonSerializer<Object>{

            @Override
            public void serialize( Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException {
                if ( ValueUtils.isNull(value) ) {
                    // Example: a null Long count field is written as 0 instead of null.
                    jsonGenerator.writeObject(0);
                } else {
                    jsonGenerator.writeObject(value);
                }
            }
        }
    }

}
