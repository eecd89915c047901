/*
 * A response envelope holding a result string, an error text and an error code. It is also the
 * Gson deserializer that produces it: deserialize ignores the requested type and fills a new
 * BaseResponse through DataContractSerialization, using the fields marked @DataMember.
 */
package torrivan;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import datacontractserialization.DataContractSerialization;
import datacontractserialization.DataMember;

import java.lang.reflect.Type;

public class BaseResponse implements JsonDeserializer<Object>{
	public final static String RESULT_OK = "OK";
	public final static String RESULT_ERROR = "ERROR";

	@DataMember
	private String Error;
	@DataMember
	private String Result;
	@DataMember
	private int ErrorCode;

	public BaseResponse(){}
	@Override
	public Object deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		BaseResponse baseResponse = new BaseResponse();
		DataContractSerialization.deserialize(baseResponse, json, context);
		return baseResponse;
	}
		
	public String getError(){
		return Error;
	}
	
	public String getResult(){
		return Result;
	}
	public boolean ok(){
		// A null Result, or any value other than "OK" in any letter case (such as "ERROR"), gives
		// false; "ok" gives true.
		return Result != null && Result.compareToIgnoreCase(RESULT_OK) == 0? true: false;
	}
	public int getErrorCode(){
            return ErrorCode;
	}
	public void setResult(String result){
        this.Result = result;
	}

	public void setError(String error){
        this.Error = error;
	}

	public void setErrorCode(int ErrorCode) {
            this.ErrorCode = ErrorCode;
	}
}
