<%
    if (request.getParameter("logout") != null) {
        session.invalidate();
        return;
    }
    Integer count = (Integer) session.getAttribute("count");
    count = count == null ? 0 : count;
    session.setAttribute("count", count + 1);
%>
id: <%= session.getId() %>, count: <%= count %>, max inactive interval: <%= session.getMaxInactiveInterval() %>
