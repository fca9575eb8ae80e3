/*
 * Reads a JSON response with org.json into a status flag, an optional message, a closeAfter flag
 * and a list of pending-request strings. It logs the raw input and a summary of the result.
 */
package br.com.selranix.mobileidframework.services.modelo;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingRequest implements Serializable {

    /**
     * status, closeAfter and pendingRequests are required. A missing one throws a JSONException,
     * which is caught, so fields read before it keep their parsed values. Example: a body without
     * "closeAfter" still sets status and message but leaves closeAfter false and the list empty.
     */
    public static PendingRequest generatePendingRequest(String jsonSt) {
        Log.d(">>><<<jsonRecebido ", jsonSt);

        PendingRequest pendingRequest = new PendingRequest();
        try{

            JSONObject body = new JSONObject(jsonSt);

            boolean status = body.getBoolean("status");
            pendingRequest.setStatus(status);

            String msg = "";
            // message is optional and becomes "" when absent.
            if(body.has("message") == true){
                msg = body.getString("message");
            }
            pendingRequest.setMessage(msg);


            boolean closeAfter = body.getBoolean("closeAfter");
            pendingRequest.setCloseAfter(closeAfter);


            JSONArray pendingRequests = body.getJSONArray("pendingRequests");
            for(int i=0; i<pendingRequests.length(); i++){
                // Appends to the list created with the object, keeping the array's order.
                pendingRequest.pendingRequests.add(pendingRequests.getString(i));
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.d(">>><<<toString 2222 ",pendingRequest.toString());
        return pendingRequest;

    }

    private boolean status;
    private String message;
    private boolean closeAfter;
    private List<String> pendingRequests = new ArrayList<>();

    public boolean getCloseAfter() {
        return closeAfter;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live list, so a caller that modifies it changes this object.
     */
    public List<String> getPendingRequest() {
        return pendingRequests;
    }

    public boolean getStatus() {
        return status;
    }

    public void setCloseAfter(boolean closeAfter) {
        this.closeAfter = closeAfter;
    }

    public void setMessage(String s) {
        this.message = s;
    }

    public void setPendingRequest(List<String> s) {this.pendingRequests = s; }

    public void setStatus(boolean status) {this.status = status; }


    /**
     * Reports only how many pending requests there are, not what they contain.
     */
    @Override
    public String toString(){
        return "status : " + String.valueOf(status) + ", message : "+ message
                + ", closeAfter : " + String.valueOf(closeAfter) + ", pendingRequests : " + pendingRequests.size();
    }

}
