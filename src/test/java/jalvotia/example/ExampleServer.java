/*
 * Starts an embedded Tomcat serving the example JSPs and blocks until the server shuts down. The
 * upload folder reaches the pages as the context parameter "uploadDir".
 */
package jalvotia.example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * 예제: 내장 Tomcat 으로 src/example/webapp 의 JSP 를 띄움.
 * -Dport (기본 8080), -DuploadDir (기본 target/uploads)
 */
public class ExampleServer {
    public static void main(String[] args) throws Exception {
        File uploadDir = new File(System.getProperty("uploadDir", "target/uploads")).getAbsoluteFile();
        // Creates the folder so it exists before the first upload.
        uploadDir.mkdirs();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(Integer.parseInt(System.getProperty("port", "8080")));
        tomcat.getConnector();

        Context ctx = tomcat.addWebapp("", new File("src/example/webapp").getAbsolutePath());
        // Lets the webapp load the project's classes from the launching class path.
        ctx.setParentClassLoader(ExampleServer.class.getClassLoader());
        ctx.addParameter("uploadDir", uploadDir.getPath());

        tomcat.start();
        System.out.println("http://localhost:" + tomcat.getConnector().getLocalPort() + "/upload.jsp, upload folder " + uploadDir);
        // Blocks main so the process keeps serving.
        tomcat.getServer().await();
    }
}
