/* Stand-in of the platform's URL service: the domain context URL from the setting "domain.contextUrl". */
package kd.bos.url;

import kd.bos.util.ConfigurationUtil;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = ConfigurationUtil.getString("domain.contextUrl");
        return url == null || url.isEmpty() ? "http://127.0.0.1/ierp" : url;
    }
}
