/*
 * Static string helpers for URLs. They build a query string from a JSON object, attach a query
 * string to a URL, read one parameter back out of a URL, and resolve relative page paths against a
 * stored URL prefix. None of them URL-encode names or values.
 */
package bingo.touch.newcore.utils;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils {

    /**
     * Builds "&name=value" for each key in names() order, so the result always starts with '&':
     * {"a":1} gives "&a=1". An object with no keys gives "". A pair whose getString throws is
     * skipped after its stack trace is printed.
     */
    public static String combinAsQueryString(JSONObject params){
      String returnValue="";
      JSONArray names=params.names();
      if(names==null)
          return returnValue;
      for(int i=0;i<names.length();i++){
          try {
              returnValue+="&" + names.getString(i) + "=" + params.getString(names.getString(i));
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }
      return returnValue;
    }
    public static String appendQueryStringToUrl(String url, String queryString){
        if(url==null)
            return url;
        url=url.trim();

        // A '?' only at index 0 counts as absent. So "a.html" plus "b=1" gives "a.html?b=1", and
        // "a.html?x=1" plus "b=1" gives "a.html?x=1&b=1".
        if(url.lastIndexOf("?") <=0)
            return url+"?"+queryString;
        else
            return url+"&"+queryString;

    }

    public static StringBuilder appendQueryStringToUrl(StringBuilder url, String queryString){
        // A null builder gives a new empty builder and the query string is dropped. Otherwise the
        // caller's builder is changed in place and returned.
        if(url==null)
            return new StringBuilder();

        if(url.lastIndexOf("?") <=0){
            url.append("?");
            url.append(queryString);
            return url;
        }else {
            url.append("&");
            url.append(queryString);
            return url;
        }
    }

    /**
     * Example: for "p.html?ab=1&b=2" and name "b", the first hit at index 1 is skipped because 'a'
     * precedes it. The next hit, at 5, follows '&', giving "b=2" and the value "2". No '?' or no
     * match gives "".
     */
    public static String getQueryStringValueByName(String url, String name){
        if(url==null)
            return "";

        int position = url.indexOf("?");
        if(position<0)
            return "";

        url = url.substring(position+1);

        position = url.indexOf(name);
        // A hit at index 0 of the query is accepted without a check, because it starts the first
        // parameter.
        while(position>0 && url.charAt(position-1)!='&')
            position = url.indexOf(name, position+1);
        if(position<0)
            return "";

        url = url.substring(position);
        int end = url.indexOf("&");
        //最后一个参数
        if(end<0){
            if (url.indexOf("=") < 0)
                return "";

            return url.substring(url.indexOf("=")+1);
        }else{

            position = url.indexOf("=");

            // The matched parameter has no '=' before the next '&', as in "?b&b=2". The search
            // then starts again on the remainder, re-prefixed with '?' so the method can parse it.
            if(position<0||position>end)
                return getQueryStringValueByName("?"+url.substring(end+1),name); // 往下进行

            return url.substring(url.indexOf("=")+1,end).trim();
        }
    }

    /**
     * 返回最终替换过的url
     * @param context
     * @param url
     * @return
     */
    public static String getRealUrl(Context context, String url){
        // Absolute file, http and https URLs come back unchanged; a null url throws here. Other
        // paths are joined to the stored prefix, which defaults to the app's asset www folder.
        if(url.startsWith("file:///")||url.startsWith("https://")||url.startsWith("http://"))
            return url;

        String urlPrefix = SharedPreferencesUtils.getHttpUrlPrefix(context, "file:///android_asset/www");
        if(urlPrefix.startsWith("https://")||urlPrefix.startsWith("http://"))
        {
            try {
                URL aURL = new URL(urlPrefix);
                urlPrefix = aURL.getProtocol()+"://"+aURL.getHost()+(aURL.getPort()<0?"":":"+aURL.getPort());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // A leading '/' is joined directly, so exactly one slash separates prefix and path.
        if(url.startsWith("/"))
            return urlPrefix + url;

        return urlPrefix + "/" + url;
    }
}
