// A plain stand-in for Jira: it creates the plugin's components as Jira's Spring container would
// and serves them with embedded Jetty on localhost. Jira's own pages are not rebuilt.
package stubs;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.web.context.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RememberJsmLogoutFilter;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SSOLoginHookContextProvider;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public class JiraStandIn {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (var reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/plugin-settings.properties"))) {
            settings.load(reader);
        }
        int port = Integer.getInteger("port", 2990);
        ApplicationProperties applicationProperties = () -> "http://localhost:" + port + "/jira";
        // Every plugin key gets the same view of the file's properties, whereas SAL keeps each
        // key's settings apart.
        PluginSettingsFactory pluginSettingsFactory = key -> settings::get;
        HttpContext httpContext = new HttpContext() {
            public HttpServletRequest getRequest() { return HttpConnection.getCurrentConnection().getHttpChannel().getRequest(); }

            public HttpServletResponse getResponse() { return HttpConnection.getCurrentConnection().getHttpChannel().getResponse(); }
        };
        IdpConfManager idpConfManager = new IdpConfManager(pluginSettingsFactory);
        SSOLoginHookContextProvider contextProvider = new SSOLoginHookContextProvider(httpContext, new HostAppFactory(applicationProperties),
                idpConfManager, new KerbConfManager(pluginSettingsFactory), new RequireAdminServletDependencyBucket(new UserLookupService()));
        var filter = RememberJsmLogoutFilter.class.getDeclaredConstructor(ApplicationProperties.class, IdpConfManager.class);
        filter.setAccessible(true);

        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(server, "/jira", ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(filter.newInstance(applicationProperties, idpConfManager)), "/*", null);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("text/plain;charset=utf-8");
                var out = response.getWriter();
                if (request.getServletPath().equals("/login.jsp")) {
                    // The login page is answered with the context map's entries as plain text,
                    // sorted by key, instead of a rendered page.
                    new TreeMap<>(contextProvider.getContextMap(new HashMap<>())).forEach((key, value) -> out.println(key + " = " + value));
                } else {
                    out.println("Jira page " + request.getRequestURI());
                }
            }
        }), "/");
        server.start();
        server.join();
    }
}
