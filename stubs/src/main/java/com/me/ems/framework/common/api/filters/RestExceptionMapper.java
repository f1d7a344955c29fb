// Stand-in for the host server's class: answers an APIException with its status, code and message.
package com.me.ems.framework.common.api.filters;

import com.adventnet.i18n.I18N;
import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

@Provider
public class RestExceptionMapper implements ExceptionMapper<APIException> {
    @Override
    public Response toResponse(APIException exception) {
        JSONObject body = new JSONObject();
        body.put("error_code", exception.getErrorCode());
        body.put("error_description", I18N.getMsg(exception.getMessageKey(), exception.getMessageArgs()));
        return Response.status(exception.getStatus()).type(MediaType.APPLICATION_JSON).entity(body.toString()).build();
    }
}
