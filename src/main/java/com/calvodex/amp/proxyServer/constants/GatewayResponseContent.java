/*
 * Builds the HTML bodies for the gateway's error and redirect pages from one MessageFormat
 * template whose arguments are three image paths, a header and a message. initialize must run
 * before the pages are used: it fills the fixed pages once, then leaves two templates in which
 * only the %MESSAGE% marker is still open, and the two Functions replace that marker on each call.
 * Until then the Suppliers return null and the Functions work on the unformatted template.
 */
package com.calvodex.amp.proxyServer.constants;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.text.MessageFormat;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;

public class GatewayResponseContent {

    /**
     * Single-quoted spans such as '{ ... }' are MessageFormat literals, so the CSS rule bodies and
     * the script function body keep their braces while {0} to {4} are replaced; a single quote
     * added inside those spans would end the literal early.
     */
    private static String responseTemplate = "<html>\n" +
            "<head>\n" +
            "    <style>\n" +
            "        body\n" +
            "        '{\n" +
            "            margin-left: 0px;\n" +
            "            margin-top: 0px;\n" +
            "            margin-right: 0px;\n" +
            "            margin-bottom: 0px;\n" +
            "            font:normal 13px \"Open Sans\";\n" +
            "        }'\n" +
            "        .fnferror\n" +
            "        '{\n" +
            "            font: 600 22px \"Open Sans\";\n" +
            "            line-height: 48px;\n" +
            "        }'\n" +
            "        .fnfhome\n" +
            "        '{\n" +
            "            font: 200 15px \"Open Sans\";\n" +
            "        }'\n" +
            "        .fnfhome a\n" +
            "        '{\n" +
            "            color: #039be5;\n" +
            "        }'\n" +
            "        .topbg\n" +
            "        '{\n" +
            "            height:50px;\n" +
            "            width:auto;\n" +
            "            background: #2b79b9;\n" +
            "        }'\n" +
            "    </style>\n" +
            "</head>\n" +
            "<script type=\"text/javascript\"> \n" +
            " function getImg()'{" +
            "var serverName = window.location.hostname;\n" +
            "serverName = \"https://\"+serverName+\":\";\n" +
            "var main_png = document.getElementById(\"main_face_png\").getAttribute(\"resource\");\n" +
            "var product_png = document.getElementById(\"product_logo_png\").getAttribute(\"resource\");\n" +
            "var top_band_gif = document.getElementById(\"top_band_gif\").getAttribute(\"resource\");\n" +
            "document.getElementById(\"main_face_png\").src = serverName + main_png;" +
            "document.getElementById(\"product_logo_png\").src = serverName + product_png;" +
            "document.getElementById(\"top_band_gif\").src = serverName + top_band_gif;" +
            "var helpLink = document.getElementById(\"cookieHelpLink\");" +
            "helpLink.href = serverName+helpLink.getAttribute(\"href\");'}\n" +
            "window.addEventListener(\"DOMContentLoaded\", getImg);\n"+
            "</script>\n" +
            "<body>\n" +
            "    <div class=\"topbg\"><img id=\"top_band_gif\" alt=\"\" src=\"\" resource=\"{0}\" style=\"float:right; height:50px; width:auto;\"><img  id=\"product_logo_png\" alt=\"\" src=\"\" resource=\"{1}\" style=\"float:left; margin-left:10px;\" height=\"50\" width=\"210\"></div>\n" +
            "    <div align=\"center\" style=\"margin: 10% auto 0;max-width: 80%;\">\n" +
            "        <img id=\"main_face_png\" resource=\"{2}\" src=\"\" style=\"height: 300px;\">\n" +
            "        <div class=\"fnferror\">\n" +
            "            {3}\n" +
            "        </div>\n" +
            "        <span class=\"fnfhome\">\n" +
            "        {4}\n" +
            "        </span>\n" +
            "    </div>\n" +
            "</body>\n" +
            "</html>\n";

    /**
     * Starts as the raw template and is replaced in initialize by a copy with the cookie-usage
     * header and an open %MESSAGE% marker.
     */
    private static String productCookieInResponse = responseTemplate;
    /**
     * Image paths passed as {0} (top band), {2} (main image) and {1} (product logo); all are set
     * by initialize.
     */
    private static String topBandGif;
    private static String girlImage;
    private static String productLogo;
    private static String unathenticatedHtml;
    private static String unathorizedHtml;
    private static String rateLimitHtml;
    private static String exceptionInRequest;
    private static String exceptionInResponse;
    private static String exceptionDuringRequest;
    private static String exceptionDuringLoadTrustStore;
    private static final String COOKIE_ADJUST_HELP_LINK = "<a id=\"cookieHelpLink\" href=\""+ ClientUtil.getServerPort() + "/help/https-gateway.html#Troubleshooting_Tip\" target=\"_blank\">more details</a>";
    private static final String TRUSTSTORE_CERTIFICATE_IMPORT_HELP_LINK = "<a id=\"cookieHelpLink\" href=\""+ ClientUtil.getServerPort() + "/help/https-gateway.html#Configuring_Connection_Certificates\" target=\"_blank\">link</a>";

    /**
     * It has no regex metacharacters, so replaceFirst matches it literally; it is passed as the
     * {4} argument so it survives formatting and marks where per-call text goes.
     */
    private static final String MESSAGE_PLACEHOLDER = "%MESSAGE%";

    /**
     * These read the fields at call time, so they return the pages built by the latest initialize
     * call, or null before it.
     */
    public static Supplier<String> getUnathenticatedHtml = () -> unathenticatedHtml;
    public static Supplier<String> getUnathorizedHtml = () -> unathorizedHtml;
    public static Supplier<String> getRateLimitHtml = () -> rateLimitHtml;
    public static Supplier<String> getExceptionInRequestHtml = () -> exceptionInRequest;
    public static Supplier<String> getExceptionInResponseHtml = () -> exceptionInResponse;
    public static Supplier<String> getExceptionDuringRequestHtml = () -> exceptionDuringRequest;
    public static Supplier<String> getExceptionDuringLoadTrustStore = () -> exceptionDuringLoadTrustStore;

    /* The message is inserted literally, so '$' and '\' in it are not read as group references */
    public static Function<String, String> get301Html = (redirectUrl) -> {
        // Works on responseTemplate after initialize has replaced it, so the page has the common
        // error header and the redirect message in place of %MESSAGE%; before initialize the
        // marker is absent and the raw template comes back unchanged.
        return responseTemplate.replaceFirst(MESSAGE_PLACEHOLDER, Matcher.quoteReplacement(I18NUtil.getMsg("java.https_gatewayserver.301_response_message", new String[]{PasstrixliteUtil.encodeHTML(redirectUrl)})));
    };

    public static Function<String, String> getProductCookieResponseHtml = (cookieNames) -> {
        // The cookie names go through PasstrixliteUtil.encodeHTML and become the first message
        // argument, with the help link as the second.
        return productCookieInResponse.replaceFirst(MESSAGE_PLACEHOLDER, Matcher.quoteReplacement(I18NUtil.getMsg("java.https_gatewayserver.product_cookie_usage_response_message", new String[]{PasstrixliteUtil.encodeHTML(cookieNames), COOKIE_ADJUST_HELP_LINK})));
    };

    public static void initialize(){
        String serverUrl = ClientUtil.getServerPort() + "/";
        topBandGif = serverUrl + "themes/passtrix/images/top_band.gif";
        productLogo = serverUrl + "themes/passtrix/images/ps_logo.png";
        girlImage = serverUrl + "themes/passtrix/images/gs_invalid_request.png";
        unathenticatedHtml = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.unauthorized_response_header"),
                I18NUtil.getMsg("java.https_gatewayserver.unauthenticated_response_message"));
        unathorizedHtml = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.unauthorized_response_header"),
                I18NUtil.getMsg("java.https_gatewayserver.unauthorized_response_message"));
        rateLimitHtml = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.common_error_response_header"),
                I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.Rate_limit_exceeded"));
        exceptionInRequest = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.common_error_response_header"),
                I18NUtil.getMsg("java.https_gatewayserver.exception_in_handling_request_response_message"));
        exceptionInResponse = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.common_error_response_header"),
                I18NUtil.getMsg("java.https_gatewayserver.exception_in_handling_response_response_message"));
        // Only this fixed page passes an argument to its message, the truststore help link.
        exceptionDuringRequest = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.common_error_response_header"),
                I18NUtil.getMsg("java.https_gatewayserver.ssl_exception_during_request", new String[]{TRUSTSTORE_CERTIFICATE_IMPORT_HELP_LINK}));
        exceptionDuringLoadTrustStore = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.common_error_response_header"),
                I18NUtil.getMsg("java.https_gatewayserver.exception_in_handling_response_response_message"));
        // Passing MESSAGE_PLACEHOLDER as {4} leaves a marker for getProductCookieResponseHtml to
        // fill on each call.
        productCookieInResponse = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.product_cookie_usage_response_header"), MESSAGE_PLACEHOLDER);
        // Must stay last: every earlier format call needs the template's {n} arguments and quoted
        // braces, and after this line the braces are unquoted and the arguments gone, so
        // formatting it again would not produce these pages; a second initialize call would format
        // this already formatted template.
        responseTemplate = MessageFormat.format(responseTemplate, topBandGif,
                productLogo, girlImage,
                I18NUtil.getMsg("java.https_gatewayserver.common_error_response_header"), MESSAGE_PLACEHOLDER);
    }
}
