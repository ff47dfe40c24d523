<%@ page import="java.io.File, jalvotia.download.AriDownloader" %><%
    File file = new File(application.getInitParameter("uploadDir"), new File(request.getParameter("name")).getName());
    new AriDownloader(pageContext).downloadFile(file);
%>