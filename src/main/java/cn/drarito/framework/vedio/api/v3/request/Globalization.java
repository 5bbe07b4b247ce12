/*
 * Looks up a display text for a numeric code in a cached JSON document, and reads or overwrites
 * that document in the app's private files directory. A lazily created shared instance keeps the
 * file text in memory after the first lookup, and each later lookup parses that held string again.
 * A lookup selects the current language's array under GlobalCode and returns the Desc of the first
 * entry whose Values match the code, either exactly or as an inclusive range.
 * writeGlobalization2Cache replaces the file but leaves the held string unchanged, so once text is
 * loaded, lookups keep using it.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.Context;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.itv.core.ItvFramework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口翻译code，读取本地缓存方法
 */
public class Globalization {
    public static final String FILE_NAME = "globalization.txt";
    /**
     * Stays null until the first lookup loads the file; it is reloaded only while null, so a
     * failed read (null) is retried on the next lookup.
     */
    public String globalizationTemp;

    public static volatile Globalization instance;

    /**
     * Double-checked locking on the volatile field makes concurrent first callers share the one
     * instance that is created.
     */
    public static  Globalization getInstance() {
        if (instance == null) {
            synchronized (Globalization.class) {
                if (instance == null) {
                    instance = new Globalization();
                }
            }
        }
        return instance;
    }
    public String obtaionCode(Context context,String displayCode) {
        // The language is fetched on every call, so each result follows the language current at
        // that moment.
        return obtaionCode(context,displayCode,ItvFramework.getLanguageName());
    }

    private String obtaionCode(Context context,String displayCode, String lg) {
        try {
            Log.i("itvapp", "Globalization getCode displayCode="+displayCode+",lg="+lg);
            //如果缓存为空，重新读取缓存
            if (globalizationTemp==null) {
                globalizationTemp = readGlobalizationFromCache(context);
            }
            if(!StringUtils.isBlank(globalizationTemp)){
                JSONObject json=new JSONObject(globalizationTemp);
                // optInt gives 0 when ResultCode is missing, so such a document is still searched.
                if(json.optInt("ResultCode")==0){
                    JSONObject obj=json.optJSONObject("GlobalCode");
                    JSONArray array=obj!=null?obj.optJSONArray(lg):null;
                    int arrayLen=array!=null?array.length():0;
                    if(array!=null && arrayLen>0){
                        for(int index=0;index<arrayLen;index++){
                            JSONObject valuesObj=(JSONObject)array.get(index);
                            JSONArray valueList=valuesObj.optJSONArray("Values");
                            for(int innerIndex=0;valueList!=null && innerIndex<valueList.length();innerIndex++){
                                String gdStr=valueList.getString(innerIndex);
                                String desc=valuesObj.optString("Desc");
                                // Range entry: with "100-199", displayCode "150" returns this
                                // Desc, while "200" moves on to the next value. A non-numeric
                                // bound or displayCode throws NumberFormatException, which ends
                                // the whole lookup with null even if a later entry would match.
                                if(gdStr.contains("-")){
                                    //值是以-分界
                                    String[] gdArr=gdStr.split("-");
                                    Integer gdStart=Integer.valueOf(gdArr[0]);
                                    Integer gdEnd=Integer.valueOf(gdArr[1]);
                                    Integer    displayCodeInt=Integer.valueOf(displayCode);
                                    if(displayCodeInt >= gdStart && displayCodeInt <= gdEnd){
                                        return desc;
                                    }
                                }else{
                                    // Exact entries compare strings, so "007" does not match a
                                    // displayCode of "7".
                                    if(gdStr.equals(displayCode)){
                                        Log.i("itvapp",
                                                "Globalization getDesc displayCode="+displayCode+",Desc="+desc);
                                        return desc;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }catch(NumberFormatException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when the cache is missing or blank, the language has no entries, nothing matches,
        // or parsing fails.
        return null;
    }

    public String readGlobalizationFromCache(Context context) {
        FileInputStream inputStream = null;
        File file;
        try {
            // Same path as the writer uses, so a lookup sees whatever was last written.
            file = new File(context.getFilesDir().getPath() + File.separator + FILE_NAME);
            inputStream = new FileInputStream(file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                String line = "";
                String result = "";
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, so an empty file yields an empty string,
                    // which the lookup treats as blank.
                    result = result + line + "\n";
                }
                reader.close();
                return result;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * 保存国际化code信息到本地缓存
     */
    public void writeGlobalization2Cache(Context context,String json) {
        File file;
        FileOutputStream outputStream = null;
        try {
            file = new File(context.getFilesDir().getPath() + File.separator + FILE_NAME);
            //不追加，覆盖写入本地文件
            outputStream = new FileOutputStream(file, false);
            // Encoded as UTF-8 to match the decoding used when reading.
            outputStream.write(json.toString().getBytes("utf-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
