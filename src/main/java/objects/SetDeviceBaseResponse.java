/*
 * Carries a server reply made of an error message, a result code and a URL, and acts as its own
 * Gson deserializer.
 */
package objects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import datacontractserialization.DataContractSerialization;
import datacontractserialization.DataMember;

import java.lang.reflect.Type;

public class SetDeviceBaseResponse implements JsonDeserializer<SetDeviceBaseResponse>
{

    @DataMember
    private String errormsg;

    @DataMember
    private int resultcode;

    @DataMember
    private String smartaxiURL;

    @Override
    public SetDeviceBaseResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        SetDeviceBaseResponse setDeviceResponse = new SetDeviceBaseResponse();
        DataContractSerialization.deserialize(setDeviceResponse, json, context);
        return setDeviceResponse;
    }

    /**
     * Holds 0 when never set.
     */
    public int getResultCode()
    {
        return resultcode;
    }

    public String getErrorMsg()
    {
        return errormsg;
    }

    public void setErrorMsg(String value)
    {
        errormsg = value;
    }

    public void setResultcode(int i)
    {
        resultcode = i;
    }

    /**
     * No setter exists, so outside deserialization other classes cannot change this value.
     */
    public String getSmartaxiURL()
    {
        return smartaxiURL;
    }
}
