package com.privivel.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the lab's FTP server, which can't be had here: Apache FtpServer on loopback with
 * the one account that the seeded brand's ftp_detail names, storing what the app sends (MKD, STOR)
 * under a folder of its own. Data connections: passive (PASV, EPSV) on loopback ports, or active.
 */
public final class FtpStub {

    public static final String USER = System.getProperty("stub.ftp.user", "labftp");
    public static final String PASSWORD = System.getProperty("stub.ftp.password", "labftp123");
    /** The folder the stand-in stores into when started by StubServer (not committed). */
    public static final Path DEFAULT_ROOT = Path.of(System.getProperty("stub.ftp.root", "stubs/data/ftp"));

    private final FtpServer server;
    private final int port;
    private final Path root;

    private FtpStub(FtpServer server, int port, Path root) {
        this.server = server;
        this.port = port;
        this.root = root;
    }

    /** Starts the stand-in on the port (0 picks a free one), storing under root. */
    public static FtpStub start(int port, Path root) throws IOException, FtpException {
        Files.createDirectories(root);

        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.toAbsolutePath().toString());
        // The app opens up to 16 connections at once (its upload thread setting).
        user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(32, 32)));
        userManager.save(user);

        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setAnonymousLoginEnabled(false);
        connections.setMaxLogins(32);

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        factory.setConnectionConfig(connections.createConnectionConfig());
        FtpServer server = factory.createServer();
        server.start();
        int bound = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
        return new FtpStub(server, bound, root);
    }

    public int port() { return port; }

    public Path root() { return root; }

    public void stop() { server.stop(); }

    @Override
    public String toString() {
        return "ftp://" + USER + "@localhost:" + port + " storing under " + root.toAbsolutePath();
    }
}
