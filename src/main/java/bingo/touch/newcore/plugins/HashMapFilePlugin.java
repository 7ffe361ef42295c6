/*
 * Exposes Android SharedPreferences to the JavaScript side as a string key–value store, with one
 * preferences file per name passed as the first argument. Each call to execute reopens that file
 * and then dispatches on the action. set writes one pair. get and remove take a JSON array of
 * keys. clear empties the file, and the three read actions enumerate every stored entry. Writes
 * use commit, so they finish before the callback fires.
 */
package bingo.touch.newcore.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import bingo.touch.newcore.ExCordovaPlugin;

import java.util.Iterator;
import java.util.Set;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashMapFilePlugin extends ExCordovaPlugin {
    Context cx;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    String TAG = HashMapFilePlugin.class.getSimpleName();


    @Override
    public boolean execute(String actions, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The context and preferences are fetched again on every call, so these fields hold
        // whichever file the latest call named; MODE_PRIVATE keeps the file private to this app.
        cx=cordova.getActivity();
        String filename;
        filename=args.getString(0);
        sp= cx.getSharedPreferences(filename,cx.MODE_PRIVATE);

        if(actions.equals("set")){
            String key,value;
            key = args.getString(1);   //key
            value= args.getString(2);  //value
            editor = sp.edit();
            editor.putString(key,value);
            editor.commit();
            Log.i(TAG,"key:"+key+",value:"+value);
            callbackContext.success();

        }
        else if(actions.equals("get")){
            // The output keeps the input order and length. For keys ["a","b"] where only "a" is
            // stored, the result is [value of a, ""], so a missing key and a stored empty string
            // look the same.
            JSONArray keys = args.getJSONArray(1);
            JSONArray values=new JSONArray();

            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                if(sp.contains(key)){

                        values.put(sp.getString(key , "")) ;

                }else{
                    values.put("");
                }

            }
            callbackContext.success(values);

        } else if (actions.equals("remove")) {
            JSONArray keys = args.getJSONArray(1);
            editor=sp.edit();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                // Absent keys are skipped, and all removals land in one commit.
                if(sp.contains(key)){
                    editor.remove(key);
                }
            }
            editor.commit();
            callbackContext.success();
        } else if (actions.equals("clear")) {
            editor=sp.edit();
            editor.clear();
            editor.commit();
            callbackContext.success();
        } else if (actions.equals("readKeys")) {
            // getAll gives no defined order, so positions in readKeys and readValues match only if
            // nothing changes between the two calls; readAll pairs each key with its value in one
            // object.
            Set<String> keySet = sp.getAll().keySet();
            Iterator itkey = keySet.iterator();
            JSONArray keys=new JSONArray();
            while(itkey.hasNext()){
                keys.put(itkey.next());
            }
            callbackContext.success(keys);

        } else if (actions.equals("readValues")) {
            Set<String> keySet = sp.getAll().keySet();
            Iterator itkey = keySet.iterator();
            JSONArray values=new JSONArray();
            while(itkey.hasNext()){
                String key = (String)itkey.next();
                // Every entry is read as a string, which matches what set stores.
                values.put(sp.getString(key, ""));
            }
            callbackContext.success(values);

        }  else if (actions.equals("readAll")) {
            Set<String> keySet = sp.getAll().keySet();
            Iterator itkey = keySet.iterator();
            JSONObject values=new JSONObject();

            while(itkey.hasNext()){
                String key = (String)itkey.next();
                values.put(key,sp.getString(key, ""));
            }
            callbackContext.success(values);

        }


        return true;
    }



}
