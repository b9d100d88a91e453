/*
 * Carries one API reply as public fields: a status code, a message, a type string, and a JSON
 * object or array payload.
 */
package app.friends;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
	
	public ApiResponse(int _code, String _message, String _type, JSONObject _data)
	{
		code = _code;
		message = _message;
		type = _type;
		data = _data;
	}
	
	public ApiResponse()
	{
		// These defaults mark an unknown failure until a caller fills in the fields.
		code = -99;
		message = "Unknow error";
		type = "Error";
		data = null;
		array = null;
	}

	public int code;
	public String message;
	public String type;
	public JSONObject data;
	public JSONArray array;
}
