<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, jalvotia.upload.*" %>
<html><body>
<%
    if ("POST".equals(request.getMethod())) {
        try {
            AriUploader up = new AriUploader(request, application.getInitParameter("uploadDir"),
                "UTF-8", new DateTimeFileRenamePolicy(), null);

            for (Iterator i = up.getParameterNames(); i.hasNext();) {
                String name = (String) i.next();
                out.println("field " + name + " = " + up.getParameter(name) + "<br>");
            }
            for (Iterator i = up.getFileNames(); i.hasNext();) {
                FileEntity f = up.getFileEntity((String) i.next());
                if (f.getFileName() == null) continue;
                out.println("file " + f.getName() + ": " + f.getOriginalFileName() + " saved as <a href=\"download.jsp?name="
                    + f.getFileName() + "\">" + f.getFileName() + "</a>, " + f.getContentType() + ", " + f.getFileSize() + " bytes<br>");
            }
        } catch (FileUploadException e) {
            out.println("upload failed: " + e.getMessage());
        }
    }
%>
<form method="post" enctype="multipart/form-data" accept-charset="UTF-8">
  <input type="file" name="file1"> <input type="file" name="file2"><br>
  <input type="text" name="title"> <input type="text" name="memo"><br>
  <input type="submit" value="upload">
</form>
</body></html>
