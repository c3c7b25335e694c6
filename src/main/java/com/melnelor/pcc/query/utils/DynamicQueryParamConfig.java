/*
 * Loads a query configuration XML from the classpath, keeps its parsed root in static fields and
 * parses it again whenever the file's modification time moves forward. getQueryParamById gets the
 * root through getRootElement and selects the items element whose id matches. It copies that
 * element's path, fileName and configName onto the caller's QueryParamDTO. It then turns before
 * and after children into SeniorQueryNodeDTOs and gathers item childConfigName values into an
 * array. rootEle, fullPath and modifyTime are shared by every call.
 */
package com.melnelor.pcc.query.utils;

import com.melnelor.bdf.util.configuration.DynamicSqlConfig;
import com.melnelor.bdf.util.exception.BaseException;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.SeniorQueryNodeDTO;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

/***********************
 *
 * @function 动态查询参数配置文件解析
 *
 *
 ************************/
public class DynamicQueryParamConfig {
    /** 默认配置文件名 */
    private static String fileName = "query/QueryConfig.xml";

    /**
     * Last successfully parsed root, returned as-is while the file's timestamp is unchanged.
     */
    private static Element rootEle = null;

    /** 配置文件全路径 */
    private static String fullPath = null;

    /** 上一次修改时间 */
    private static long modifyTime = 0;

    /**
     * Fills and returns the same queryParam passed in, appending to its before and after lists,
     * and throws BaseException when the file cannot be read or the id is absent.
     */
    public static QueryParamDTO getQueryParamById(String configId, QueryParamDTO queryParam){
        // Root is null when the file is missing or unreadable.
        Element root = getRootElement();
        if(root==null){
            throw new BaseException("查询配置文件读取失败:"+fileName);
        }

        // configId 作为 XPath 变量传入，避免拼接
        XPath xpath = root.createXPath("//items[@id=$configId]");
        SimpleVariableContext variables = new SimpleVariableContext();
        // String.valueOf turns a null configId into the text "null", so it matches only an element
        // whose id is literally that.
        variables.setVariableValue("configId", String.valueOf(configId));
        xpath.setVariableContext(variables);
        // With duplicate ids, the first matching element in document order is used.
        Element config = (Element)xpath.selectSingleNode(root);
        if(config==null){
            Loggers.error("查询配置未找到,configId:"+configId);
            throw new BaseException("查询配置未找到,configId:"+configId);
        }

        queryParam.setConfigPath(config.attributeValue("path"));
        queryParam.setConfigFile(config.attributeValue("fileName"));
        queryParam.setConfigName(config.attributeValue("configName"));

        // Only direct child elements are visited, and tags other than before, after and item are
        // ignored.
        List<Element> list = config.elements();
        if(list != null && list.size() > 0) {
            List<String> childNames = new ArrayList<String>();
            // 遍历所有节点
            for (Element eleNode : list) {
                if(eleNode == null) {
                    continue;
                }

                String tag = eleNode.getName();

                if(tag!=null && ("before".equals(tag) || "after".equals(tag) || "item".equals(tag))){
                    if("item".equals(tag)){
                        Attribute childAttr = eleNode.attribute("childConfigName");
                        if(childAttr!=null){
                            // Items without childConfigName are skipped, so three item children
                            // with two carrying the attribute give an array of length 2.
                            childNames.add(childAttr.getValue());
                        }
                    }else if("before".equals(tag)){
                        queryParam.getBeforeList().add(assemblerEle2SeniorQueryNode(eleNode));
                    }else if("after".equals(tag)){
                        queryParam.getAfterList().add(assemblerEle2SeniorQueryNode(eleNode));
                    }
                }
            }

            if(childNames.size()>0){
                // When no names were collected, childConfigName is left untouched.
                queryParam.setChildConfigName(new String[childNames.size()]);
                int i = 0;
                while (i < childNames.size()) {
                    // The post-increment fills slot i and then advances, so names keep document
                    // order.
                    queryParam.getChildConfigName()[i] = childNames.get(i++);
                }
            }
        }

        return queryParam;
    }

    /**************************************************************************
     * @function 解析配置文件节点信息
     * @param eleNode
     **************************************************************************/
    private static SeniorQueryNodeDTO assemblerEle2SeniorQueryNode(Element eleNode) {
        // Each attribute is copied only when present, so missing ones leave the DTO's defaults.
        SeniorQueryNodeDTO node = new SeniorQueryNodeDTO();

        Attribute typeAttr = eleNode.attribute("type");
        if(typeAttr!=null){
            node.setType(typeAttr.getValue());
        }
        Attribute pathAttr = eleNode.attribute("path");
        if(pathAttr!=null){
            node.setPath(pathAttr.getValue());
        }
        Attribute fileNameAttr = eleNode.attribute("fileName");
        if(fileNameAttr!=null){
            node.setFileName(fileNameAttr.getValue());
        }
        Attribute configNameAttr = eleNode.attribute("configName");
        if(configNameAttr!=null){
            node.setConfName(configNameAttr.getValue());
        }

        return node;
    }

    /**************************************************************************
     * @function 获取XML配置各节点的根接点
     **************************************************************************/
    private static Element getRootElement() {
        if (StringUtil.isEmpty(fullPath)) {
            try {
                // Only the first resource the class loader finds is used.
                Enumeration<URL> urls = DynamicSqlConfig.class.getClassLoader().getResources(fileName);

                if (!urls.hasMoreElements()) {
                    // Returning null here makes getQueryParamById throw its read-failure
                    // exception.
                    return null;
                }

                // A resource inside a jar has a non-file URI, so new File throws; the exception is
                // printed and the still-null root is returned.
                File file = new File(urls.nextElement().toURI());
                modifyTime = file.lastModified();

                SAXReader reader = new SAXReader();
                rootEle = reader.read(file).getRootElement();

                // fullPath is set only after a successful parse, so a failed first load leaves it
                // empty and the next call searches the classpath again.
                fullPath = file.getAbsolutePath();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else{
            File file = new File(fullPath);
            // The file is parsed again only when its timestamp is newer than the last recorded
            // one.
            if (file.lastModified() > modifyTime) {
                try {
                    SAXReader reader = new SAXReader();
                    rootEle = reader.read(file).getRootElement();

                    // modifyTime advances only after a successful parse. On failure, null is
                    // returned while rootEle keeps the old tree, and the next call tries again.
                    modifyTime = file.lastModified();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return rootEle;
    }



}
