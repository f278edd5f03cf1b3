package cn.cylenia.sec.proto.plugin;

import java.util.Map;

/**
 * 异步数据爬取插件接口
 * 统一采用map参数和map返回值，其中状态码为status，值为data
 */
public interface AsyncDataFetchPluginService {
    /**
     * 异步数据爬取接口
     * @param param 参数
     * @return 结果
     */
    Map<String, String> executeAsyncService(Map<String, String> param);
}
