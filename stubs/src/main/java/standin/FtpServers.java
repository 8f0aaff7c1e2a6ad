/*
 * Stand-in machinery for upload way 2: starts a real FTP server, Apache FtpServer (a served
 * package), on a loopback address with one user, who may read and write, whose home folder is dir.
 * Passive data connections use the same loopback address. Users live in memory only.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpServers {

    private final FtpServer server;

    private FtpServers(FtpServer server) {
        this.server = server;
    }

    /**
     * Starts the FTP server on host:port (host must be a loopback address) for user/password, with
     * dir as the user's home folder.
     */
    public static FtpServers start(String host, int port, String user, String password, Path dir) {
        try {
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                throw new IllegalArgumentException("FTP stand-in serves loopback only, not " + host);
            }
            Files.createDirectories(dir);
            DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
            data.setPassiveAddress(host);
            data.setPassiveExternalAddress(host);
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress(host);
            listener.setPort(port);
            listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
            UserManager users = new PropertiesUserManagerFactory().createUserManager();
            BaseUser account = new BaseUser();
            account.setName(user);
            account.setPassword(password);
            account.setHomeDirectory(dir.toAbsolutePath().toString());
            account.setAuthorities(Collections.singletonList(new WritePermission()));
            users.save(account);
            FtpServerFactory factory = new FtpServerFactory();
            factory.addListener("default", listener.createListener());
            factory.setUserManager(users);
            FtpServer server = factory.createServer();
            server.start();
            return new FtpServers(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (FtpException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop();
    }
}
