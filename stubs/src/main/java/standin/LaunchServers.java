/* Stand-in of the outside servers' start-up, for the launcher: for each aef_serviceconfig row it starts the server its upload way
   talks to, on the (loopback) address the row names, and stops them after the run. */
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

final class LaunchServers {

    /** A started server and how to stop it. */
    interface Running {
        void stop();
    }

    private LaunchServers() {
    }

    static List<Running> start(Path outDir) {
        List<Running> running = new ArrayList<>();
        for (DynamicObject config : QueryServiceHelper.query("aef_serviceconfig", "id,uploadway,serviceip,serviceport,username,password", null)) {
            String way = config.getString("uploadway");
            String ip = config.getString("serviceip");
            String port = config.getString("serviceport");
            if (ip == null || ip.isEmpty() || port == null || port.isEmpty()) {
                continue;
            }
            switch (way == null ? "" : way) {
                case "3":
                case "5":
                case "6":
                    // The archive repository (upload ways 3, 5, 6): files it receives go to <out-dir>/repository.
                    ArchiveRepositoryServer repository = ArchiveRepositoryServer.start(ip, Integer.parseInt(port), outDir.resolve("repository"));
                    running.add(repository::stop);
                    System.out.println("archive repository stand-in on " + ip + ":" + port);
                    break;
                case "1":
                    // The image server (upload way 1): files it receives go to <out-dir>/images/<billDowsId>/.
                    ImageServer images = ImageServer.start(ip, Integer.parseInt(port), outDir.resolve("images"));
                    running.add(images::stop);
                    System.out.println("image server stand-in on " + ip + ":" + port);
                    break;
                case "2":
                    // FTP (upload way 2): Apache FtpServer for the row's user and password, home folder <out-dir>/ftp.
                    FtpServers ftp = FtpServers.start(ip, Integer.parseInt(port), config.getString("username"), config.getString("password"), outDir.resolve("ftp"));
                    running.add(ftp::stop);
                    System.out.println("FTP server on " + ip + ":" + port);
                    break;
                default:
                    break;
            }
        }
        return running;
    }

    static void stop(List<Running> running) {
        for (Running r : running) {
            r.stop();
        }
    }
}
