/*
 * Gates every request on a logged-in session and on license state. For each non-OPTIONS request it
 * tags the log context with a random request id, reads the "username" session attribute and binds
 * that user's cached info to UserContext. It then passes excluded paths through, answers
 * unauthenticated XHR or API calls with 401, and forwards other unauthenticated requests to the
 * login page. Under a blocked license it sends non-admin users to logout and sends the admin to
 * the license page. The finally block unbinds the user context and the request id once the chain
 * returns.
 */
package com.talrarex.filter;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.plugin.modules.UnauthorizedUrl;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.web.util.UrlPathHelper;

/**
 * Filter checking login status.
 */
public class ActiveSessionFilter implements Filter {

    private static final Logger log = Logger.getLogger(ActiveSessionFilter.class);

    private final String mdcRequestIdKey = "requestId";

    /**
     * Path prefixes that skip the login and license checks, matched segment by segment in
     * matchesUrl. The list is static, so it is shared by all filter instances, and init appends to
     * it.
     */
    private static List<String> excludes = new LinkedList<>(Arrays.asList(
            "/com.talrarex.servlet.authorization.GetDomainListServlet.customServlet",
            "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet",
            "/api/authentication/login",
            "/api/authentication/logout",
            "/api/authentication/domains",
            "/api/authentication/sso/login",
            "/sso/login",
            "/sso/perform",
            "/api/init/database/embedded",
            "/api/init/database/standalone",
            "/api/translation/bundle/cached/plusworkflow",
            "/ChangePassword.do",
            "/api/password/expired",
            "/api/captcha",
            "/api/password/policy/profile",
            "/api/password/available",
            "/api/password/change",
            "/api/password/recovery",
            "/PasswordRecovery.do",
            "/api/users/unblock",
            "/LdapChangePassword.do",
            "/api/password/ldap/change",
            "/api/mobile/version",
            "/api/authentication/login/redirect",
            "/SelfPasswordAssign.do",
            "/api/password/self/assign",
            "/api/system/version",
            "/api/autoLogin"
    ));

    /**
     * Full-match patterns, so a public plugin resource such as
     * /plugin/my.plugin-1/resources/public/css/a.css passes without login.
     */
    private static List<Pattern> excludeRegexp = new LinkedList<>(Arrays.asList(
            Pattern.compile("/plugin/[a-zA-Z0-9.-]+/resources/public/.*")
    ));

    /**
     * Paths the admin may still reach while the license is blocked. These use a plain startsWith,
     * so "/api/trial" also matches "/api/trialX".
     */
    private static List<String> licenseExcludes = new LinkedList<>(Arrays.asList(
            "/License.do",
            "/com.valdador.pwfl.servlet.LicenseLoad.customServlet",
            "/com.valdador.pwfl.servlet.LicensePreview.customServlet",
            "/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet",
            "/Login.do",
            "/LoginManual.do",
            "/Logout.do",
            "/com.talrarex.struts.action.LogoutAction",
            "/api/trial",
            "/api/users/avatar"
    ));

    /**
     * File-access paths, treated as excluded only when AUTHORIZE_USER_FOR_FILE is false (see
     * getExcludedUrls).
     */
    private static List<String> fileExcludes = new LinkedList<>(Arrays.asList(
            "/Goto.do",
            "/ShowDocumentFromArchive.do",
            "/com.talrarex.servlet.ShowFileServlet.customServlet",
            "/ShowFile.do",
            "/com.talrarex.servlet.DocumentInformationServlet.customServlet",
            "/api/documents/get"
    ));

    private UrlPathHelper pathHelper = new UrlPathHelper();

    /**
     * Fetched from Spring when the filter is constructed, so the Spring context must already exist
     * at that point.
     */
    private TrialService trialService = SpringContext.getBean(TrialService.class);

    /**
     * Session attribute holding the epoch-millisecond time of a logged-in user's latest request
     * through this filter.
     */
    public static final String LAST_HEARTBEAT_ATTR = "com.valdador.pwfl.web.controller.api.HeartbeatController.LAST";

    /**
     * Tokens are added as written, without trimming, so "a, b" adds " b" with its leading space.
     * Because the list is static, each further init call appends the tokens again.
     */
    public void init(FilterConfig config) throws ServletException {
        String excludesParam = config.getInitParameter("excludes");
        if (excludesParam != null) {
            String[] urls = excludesParam.split(",");
            excludes.addAll(Arrays.asList(urls));
        }
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

        // A UUID with its dashes stripped and upper-cased gives 32 hex characters, which tie
        // together the log lines of one request.
        MDC.put(mdcRequestIdKey, UUID.randomUUID().toString().toUpperCase().replace("-", ""));

        // CORS preflight requests pass straight through, before any session is created or any
        // check runs.
        if (isOptionsMethodCall(httpServletRequest)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        // getSession() creates a session if none exists, so an anonymous request gets a fresh
        // session with no username.
        HttpSession session = httpServletRequest.getSession();
        String username = (String) session.getAttribute("username");
        // The path is relative to the context root, e.g. /app/api/captcha becomes /api/captcha, so
        // the exclusion lists omit the context path.
        String requestUrl = pathHelper.getPathWithinApplication(httpServletRequest);
        boolean isXhr = isXHR(httpServletRequest);
        boolean isApiCall = isApiCall(httpServletRequest);
        boolean isUserLogged = isUserLogged(username);

        // Logs the hash code of the session id rather than the id itself.
        String logMessage = "Method: " + httpServletRequest.getMethod() + " " + "SessionId: " + session.getId().hashCode() + (isUserLogged ?
                " Logged user: " + username : " User not logged in") + " Called URL: " + requestUrl;

        // Heartbeat polling is logged at debug level so it does not flood the info log.
        if (requestUrl.equals("/api/heartbeat")) log.debug(logMessage);
        else log.info(logMessage);

        try {

            // Runs before the exclusion check, so a logged-in user gets a context and a heartbeat
            // timestamp even on excluded URLs.
            processUserContextActivation(session, username, isUserLogged);

            if (isExcluded(requestUrl)) {
                log.info("URL is excluded");
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            if (!isUserLogged) {
                if (isXhr || isApiCall) {
                    log.debug("XHR or API call. Returning 401");
                    sendUnauthorized(httpServletResponse);
                } else {
                    redirectToLogIn(servletRequest, servletResponse, httpServletRequest, requestUrl);
                }
                return;
            }

            // Only logged-in users reach this point.
            if (isLicenseInvalid()) {
                log.debug("License is invalid");
                // Exact, case-sensitive match on the login name "admin".
                boolean isAdmin = username.equals("admin");
                if (!isAdmin) {
                    forwardTo(servletRequest, servletResponse, httpServletRequest, "Logout.do");
                    return;
                }
                // The admin keeps access to license, login, logout and trial paths. Any other path
                // is forwarded to the license page.
                if (!isLicenseExcluded(requestUrl)) {
                    forwardTo(servletRequest, servletResponse, httpServletRequest, "License.do");
                    return;
                }
            }

            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Keyed on the same flag used for activation, so UserContext is deactivated only when
            // this request activated it.
            processUserContextDeactivation(isUserLogged);
            MDC.remove(mdcRequestIdKey);
        }
    }

    private void processUserContextDeactivation(boolean isUserLogged) {
        if(isUserLogged){
            UserContext.deactivate();
        }
    }

    private void processUserContextActivation(HttpSession session, String username, boolean isUserLogged) {
        if (isUserLogged) {
            // Binds this user's cached info to UserContext for the rest of the request on this
            // thread.
            UserContext.activate(UserInfoCache.get().get(username));
            session.setAttribute(LAST_HEARTBEAT_ATTR, System.currentTimeMillis());
        }
    }

    private boolean isOptionsMethodCall(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getMethod().equals("OPTIONS");
    }

    private void forwardTo(ServletRequest servletRequest, ServletResponse servletResponse, HttpServletRequest httpServletRequest, String path) throws ServletException, IOException {
        httpServletRequest.getRequestDispatcher(path).forward(servletRequest, servletResponse);
    }

    private boolean isLicenseInvalid() {
        TrialLicense trialLicense = trialService.readLicense();
        LicenseData license = LicenseAccessor.getInstance();
        // The license is invalid only when the trial is invalid and the regular license also
        // reports everything blocked. A valid trial alone keeps access.
        return !trialLicense.isValid() && license.isAllBlocked();
    }

    private void redirectToLogIn(ServletRequest servletRequest, ServletResponse servletResponse, HttpServletRequest httpServletRequest, String requestUrl) throws ServletException, IOException {
        Map<String, String[]> parameterMap = httpServletRequest.getParameterMap();
        // Adds a query string rebuilt from the parameter map, so that after login the user can
        // return to the same URL with its parameters.
        requestUrl += getUrlFromParameterMap(parameterMap);
        // Passed to the login handler as the request attribute "redirectUrl".
        httpServletRequest.setAttribute("redirectUrl", requestUrl);
        forwardTo(servletRequest, servletResponse, httpServletRequest, "/Login.do");
    }

    private void sendUnauthorized(HttpServletResponse httpServletResponse) throws IOException {
        // A plain-text 401 instead of a forward, so that script clients can handle the missing
        // login themselves.
        httpServletResponse.setStatus(401);
        httpServletResponse.getWriter().write("User is not logged in!");
    }

    private boolean isUserLogged(String username) {
        return StringUtils.isNotEmpty(username);
    }

    private boolean isApiCall(HttpServletRequest httpServletRequest) {
        // A substring test on the raw URI, including the context path, so /app/apidocs also counts
        // as an API call.
        return httpServletRequest.getRequestURI().contains("/api");
    }

    private String getUrlFromParameterMap(Map<String, String[]> parameterMap) {
        // Builds "?a=1&b=2&", then drops the last character to give "?a=1&b=2". With no
        // parameters, "?" alone is dropped, leaving "". Only the first value of each parameter is
        // kept.
        StringBuilder builder = new StringBuilder("?");
        for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
            String parameterName = parameter.getKey();
            String[] parameterValue = parameter.getValue();
            // The value is URL-encoded as UTF-8, and the raw value is used if encoding throws.
            // Parameter names are appended unencoded.
            String encodedParameterValue = Exceptions.silent(
                    () -> URLEncoder.encode(parameterValue[0], "UTF-8"), () -> parameterValue[0]);
            builder.append(parameterName).append("=").append(encodedParameterValue).append("&");
        }
        return builder.substring(0, builder.length() - 1);
    }

    private boolean isXHR(HttpServletRequest request) {
        final String header = request.getHeader("X-Requested-With");
        return header != null && "XMLHttpRequest".equals(header);
    }

    private boolean isExcluded(String requestPath) {
        // cleanPath turns backslashes into slashes and resolves "." and ".." segments, e.g.
        // /api/captcha/../x becomes /api/x before any matching.
        String path = org.springframework.util.StringUtils.cleanPath(requestPath);
        for (String exclude : getExcludedUrls()) {
            if (matchesUrl(path, exclude)) {
                return true;
            }
        }

        for (Pattern exclude : excludeRegexp) {
            if (exclude.matcher(path).matches()) {
                return true;
            }
        }

        // Plugin modules can add unauthenticated URLs through UnauthorizedUrl. They are looked up
        // on each call, not cached.
        ModuleAccessor moduleAccessor = SpringContext.getBean(ModuleAccessor.class);
        for (Module<UnauthorizedUrl> module : moduleAccessor.getModules(UnauthorizedUrl.class)) {
            if (matchesUrl(path, module.getObject().getUnauthorizedUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A segment-aware prefix match: "/api/captcha" matches "/api/captcha" and "/api/captcha/img"
     * but not "/api/captchaX", and a url ending in "/" matches anything under it. charAt is
     * reached only when path is longer than url.
     */
    private boolean matchesUrl(String path, String url) {
        return path.startsWith(url) && (path.length() == url.length() || url.endsWith("/")
                || path.charAt(url.length()) == '/');
    }

    private List<String> getExcludedUrls() {
        Boolean authorizeUserForFile = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
        // When the property is false, a new list combining both sets is returned, so the static
        // lists stay unchanged.
        if (!authorizeUserForFile) {
            List<String> result = new LinkedList<>(excludes);
            result.addAll(fileExcludes);
            return result;
        } else {
            return excludes;
        }
    }

    private boolean isLicenseExcluded(String path) {
        for (String exclude : licenseExcludes) {
            // A plain prefix test, unlike the segment match used for the general exclusions.
            if (path.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }

    public void destroy() {
    }

}
