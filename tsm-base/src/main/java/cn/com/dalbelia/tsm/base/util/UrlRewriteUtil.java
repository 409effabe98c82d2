/*
 * Converts URLs between real and virtual forms using regex rules read from an XML file. init must
 * be called first: it reads the file through JAXB into Urlrewrite and Rule objects and appends
 * their rules to a static list that both conversion methods scan in order, and each conversion
 * throws while that list is empty. A conversion uses the first rule whose regex matches the whole
 * URL, fills $1, $2 and so on in the target path from the capture groups returned by findAll, and
 * prefixes the optional host. A URL that no rule matches is returned with only the host added.
 */
package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.exception.TSMException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.CollectionUtils;

/**
 * 虚拟地址映射转换工具类
 *
 */
@Slf4j
public class UrlRewriteUtil {

    /**
     * Spring resolver that turns the path given to init into a resource, such as a classpath
     * location.
     */
    private static final ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

    /**
     * JAXB root for the urlrewrite document; with field access, each rule child element is bound
     * into the rules field, which init reads.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @XmlRootElement(name = "urlrewrite")
    @XmlAccessorType(XmlAccessType.FIELD)
    private static class Urlrewrite extends ArrayList<Rule> {

        @XmlElement(name = "rule")
        private List<Rule> rules;

    }

    /**
     * realToVirtual matches realRegex and writes vitualPath, or vitualRegex when origin is set;
     * virtualToReal matches vitualRegex and writes realPath. Each field is trimmed before use.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    private static class Rule {

        @XmlElement(name = "vitualRegex")
        private String vitualRegex;

        @XmlElement(name = "realPath")
        private String realPath;

        @XmlElement(name = "realRegex")
        private String realRegex;

        @XmlElement(name = "vitualPath")
        private String vitualPath;

    }

    /**
     * Shared by all callers; each call to init appends, so loading the same file twice lists its
     * rules twice, and list order decides which rule wins.
     */
    private static final List<Rule> rules = new ArrayList<>();

    public static void init(String path) {
        Resource resource = resourceResolver.getResource(path);
        log.info("UrlRewriteUtil init, load path[{}]", path);
        try {
            InputStream is;
            try {
                is = resource.getInputStream();
            } catch (FileNotFoundException ex) {
                // When the resolved resource does not exist, the same path is retried as a file
                // URL.
                resource = new FileUrlResource(path);
                is = resource.getInputStream();
            }
            Urlrewrite xmlObj = xmlToObj(is);
            // A file without rule elements leaves the list unchanged.
            if (!CollectionUtils.isEmpty(xmlObj.rules)) {
                rules.addAll(xmlObj.rules);
            }
        } catch (Exception ex) {
            // Errors are logged, not thrown, so a failed load only shows up later when checkInit
            // finds no rules.
            log.error("Unable to load URL Rewrite configuration file from xml", ex);
        }
    }

    /**
     * 资源转对象
     *
     * @param inputStream 输入资源
     * @return 对象
     * @throws Exception 异常
     */
    private static Urlrewrite xmlToObj(final InputStream inputStream) throws Exception {
        JAXBContext context = JAXBContext.newInstance(Urlrewrite.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // 禁止解析外部实体
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(inputStream);
        try {
            return (Urlrewrite) unmarshaller.unmarshal(reader);
        } finally {
            // The reader and the stream are both closed whether unmarshalling succeeds or fails.
            reader.close();
            inputStream.close();
        }
    }

    /**
     * 将匹配上regex group的字符串取出
     *
     * @param matcher 正则解析器
     * @param content 被解析内容
     * @return 匹配上的内容
     */
    private static List<String> findAll(final Matcher matcher, CharSequence content) {
        // No matcher or no content gives an empty list, so the callers' substitution loop does
        // nothing.
        if (null == matcher || null == content) {
            return Collections.emptyList();
        }
        // Group 0 is the whole match, so capturing groups are taken from 1. A group that did not
        // take part in the match yields null, which the callers replace as empty text.
        return IntStream.range(0, matcher.groupCount())
                .mapToObj(i -> matcher.group(i + 1))
                .collect(Collectors.toList());
    }

    /**
     * 暂无URLRewrite规则，可抛出异常
     */
    private static void checkInit() {
        // A null or empty list both count as not initialised.
        if (CollectionUtils.isEmpty(rules)) {
            throw new TSMException("please check is init");
        }
    }

    /**
     * 真实地址转虚拟地址
     *
     * @param host    添加主机部分
     * @param realUrl 真实地址
     * @param origin  原样返回：不处理
     * @return 虚拟地址
     */
    @NonNull
    public static String realToVirtual(@Nullable final String host, @NonNull final String realUrl, final boolean origin) {
        checkInit();
        if (StringUtils.isBlank(realUrl)) {
            throw new TSMException("realUrl can not null or empty");
        }
        // 可空
        String useHost = StringUtils.defaultString(host, "");
        // Rules are compiled on every call and tried in load order; the first whose realRegex
        // matches the whole URL wins. Example: realRegex /item/(\d+).html with vitualPath /i/$1
        // turns /item/42.html into /i/42, and host h gives h/i/42.
        for (Rule x : rules) {
            Pattern p = Pattern.compile(x.realRegex.trim());
            Matcher m = p.matcher(realUrl);
            if (m.matches()) {
                // With origin set, the rule's vitualRegex text itself is returned and no groups
                // are substituted.
                if (origin) {
                    return useHost + x.vitualRegex.trim();
                } else {
                    String vitualPath = x.vitualPath.trim();
                    List<String> list = findAll(m, realUrl);
                    for (int i = 0; i < list.size(); i++) {
                        String s = list.get(i);
                        // Each $n is replaced with group n; a group that took no part in the match
                        // becomes empty text.
                        vitualPath = vitualPath.replace("$" + (i + 1), StringUtils.defaultString(s));
                    }
                    return useHost + vitualPath;
                }
            }
        }
        // No rule matched, so the URL is returned unchanged after the host.
        return useHost + realUrl;
    }

    @NonNull
    public static String realToVirtual(@Nullable final String host, @NonNull final String realUrl) {
        // Substitutes capture groups, as origin is false.
        return realToVirtual(host, realUrl, false);
    }

    /**
     * 虚拟地址转真实地址
     *
     * @param host       添加主机部分
     * @param virtualUrl 虚拟地址
     * @param origin     原样返回：不处理
     * @return 真实地址
     */
    @NonNull
    public static String virtualToReal(@Nullable final String host, @NonNull final String virtualUrl, final boolean origin) {
        checkInit();
        if (StringUtils.isBlank(virtualUrl)) {
            throw new TSMException("virtualUrl can not null or empty");
        }
        // 可空
        String useHost = StringUtils.defaultString(host, "");
        // Same first-match scan as realToVirtual, but matching vitualRegex and writing realPath.
        for (Rule x : rules) {
            Pattern p = Pattern.compile(x.vitualRegex.trim());
            Matcher m = p.matcher(virtualUrl);
            if (m.matches()) {
                String realPath = x.realPath.trim();
                // With origin set, realPath is returned with its $n placeholders left in place.
                if (!origin) {
                    List<String> list = findAll(m, virtualUrl);
                    for (int i = 0; i < list.size(); i++) {
                        String s = list.get(i);
                        realPath = realPath.replace("$" + (i + 1), StringUtils.defaultString(s));
                    }
                }
                return useHost + realPath;
            }
        }
        // No rule matched, so the URL is returned unchanged after the host.
        return useHost + virtualUrl;
    }

    @NonNull
    public static String virtualToReal(@Nullable final String host, @NonNull final String virtualUrl) {
        // Substitutes capture groups, as origin is false.
        return virtualToReal(host, virtualUrl, false);
    }

}
