/*
 * Holds a JSON object deserialized by Gson and flattens its entries into preferences, storing each
 * leaf value under a key that joins the prefix and the key path with underscores. Nested objects
 * recurse, lists of objects are stored per index, and two kinds of product detail lists are also
 * split into per-product price, title and description entries. Subclasses adjust the process
 * through hooks for key renaming, pre-parse work and copying state in parseResult. When results is
 * set, top-level entries are collected into that map instead of being written.
 */
package com.mileren.wrapper.parsor;

import android.content.Context;

import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ConfigRecursiveParsor extends HashMap<String, Object> {

    /**
     * Null until setClassNamePrefix or setPrefix runs; parse(Context) derives it on first use.
     */
    protected String prefix = null;
    private HashMap<String, Object> results = null;

    /**
     * Renames top-level keys as the subclass mapping asks before flattening; the value moves, and
     * any existing entry under the new key is overwritten. The loop walks the mapping's keys, not
     * this map, so removing entries here is allowed.
     */
    private void replaceKeyMapping() {
        HashMap<String, String> replaceKeyMapping = getReplaceKeyMapping();
        if(replaceKeyMapping != null) {
            Set<String> mapKeys = replaceKeyMapping.keySet();
            for(String key : mapKeys) {
                if(containsKey(key)) {
                    Object value = get(key);
                    String newKey = replaceKeyMapping.get(key);
                    remove(key);
                    put(newKey, value);
                }
            }
        }
    }

    public boolean parse(Context ctx) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException  {
        if(prefix == null) {
            setClassNamePrefix();
        }
        return parse(ctx, prefix);
    }

    /**
     * Deserializes json into a new instance of parsor's runtime class and lets it copy state from
     * this. It shares parsor's results map, so a non-null map switches the new parse into
     * collecting mode, then parses with a context from Utils.
     */
    public boolean parseResult(String json, ConfigRecursiveParsor parsor) throws Exception {
        Gson gson = new Gson();
        ConfigRecursiveParsor newParsor = gson.fromJson(json, parsor.getClass());
        newParsor.copySpecifigConfig(this);
        newParsor.results = parsor.results;
        return newParsor.parse(Utils.getAnyContext());
    }

    protected void copySpecifigConfig(ConfigRecursiveParsor oldConfig) {

    }

    /**
     * For a class named UserConfigParsor and type "beta", the prefix becomes "userConfig_beta".
     */
    public void setClassNameAndTypePrefix(String type) {
        setClassNamePrefix();
        prefix += "_" + type;
    }

    /**
     * Removes each "Parsor" from the simple class name and lowercases the first character, so
     * UserConfigParsor gives "userConfig".
     */
    protected void setClassNamePrefix() {
        prefix = this.getClass().getSimpleName().replace("Parsor", "");
        prefix = prefix.substring(0,1).toLowerCase() + prefix.substring(1);
    }

    protected void preParseProcess(Context ctx) {
    }

    protected HashMap<String, String> getReplaceKeyMapping() {
        return null;
    }

    /**
     * Keys are renamed before preParseProcess runs, and both happen before flattening starts.
     */
    public boolean parse(Context ctx, String prefix) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        replaceKeyMapping();
        preParseProcess(ctx);
        return parse(ctx,prefix, this);
    }

    /**
     * Recursive flattening of one map level under parentPrefix. With prefix "userConfig", key
     * "theme" and nested key "color", the stored key is "userConfig_theme_color". An empty
     * parentPrefix uses the key as is.
     */
    private boolean parse(Context ctx, String parentPrefix, HashMap<String, Object> map) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
        for(String key : map.keySet()) {
            Object value = map.get(key);
            // In collecting mode each entry is copied as is and nothing recurses, so only this
            // level's entries reach results.
            if(results != null) {
                results.put(key, value);
                continue;
            }

            String newPrefix = key;
            if(parentPrefix.length() > 0) {
                newPrefix = parentPrefix+"_"+key;
            }
            if(value == null) {
                Preferences_.getInstance_(ctx).put(newPrefix, (String)null);
            } else if(value instanceof Boolean) {
                Preferences_.getInstance_(ctx).put(newPrefix, ((Boolean)value).booleanValue());
            } else if(value instanceof String) {
                saveStringPreference(newPrefix, (String)value);
            } else if(value instanceof Double) {
                // Gson reads JSON numbers into Object maps as Double. A whole number is stored as
                // a long, so 3.0 becomes 3, while 2.5 is stored as a double.
                Double doubleObject = (Double)value;
                if(doubleObject % 1 == 0) {
                    Preferences_.getInstance_(ctx).put(newPrefix, Math.round(doubleObject));
                } else {
                    Preferences_.getInstance_(ctx).put(newPrefix, doubleObject.doubleValue());
                }
            } else if(value instanceof ArrayList) {
                // Matches anywhere in the key path. Each entry is re-serialized to a JSON string
                // and the list of strings is stored under the key. Per-product keys carry no
                // prefix: type "inapp" with productId "gold" gives "inapp_gold_price". An entry
                // without productId or type stays in the list but gets no per-product keys.
                if(newPrefix.contains("_skuDetailsList")){
                    ArrayList<String> strArray = new ArrayList<String>();
                    @SuppressWarnings("unchecked")
                    ArrayList<LinkedTreeMap> arrayList = (ArrayList<LinkedTreeMap>)value;
                    for(LinkedTreeMap skuDetails : arrayList){
                        // save json string
                        String skuDetailsStr = new Gson().toJson(skuDetails);
                        strArray.add(skuDetailsStr);

                        String sku = (String)skuDetails.get("productId");
                        String type = (String)skuDetails.get("type");
                        String price = (String)skuDetails.get("price");
                        String title = (String)skuDetails.get("title");
                        String description = (String)skuDetails.get("description");

                        if(sku != null && type != null){
                            saveStringPreference(type + "_" + sku + "_price",price);
                            saveStringPreference(type + "_" + sku + "_description",description);
                            saveStringPreference(type + "_" + sku + "_title",title);
                        }
                    }
                    Preferences_.getInstance_(ctx).put(newPrefix, strArray);
                }else
                    if(newPrefix.contains("_productDetailsList")) {
                        ArrayList<String> strArray = new ArrayList<String>();

                        @SuppressWarnings("unchecked")
                        ArrayList<LinkedTreeMap> arrayList = (ArrayList<LinkedTreeMap>)value;

                        for(LinkedTreeMap skuDetails : arrayList){
                            // save json string
                            String skuDetailsStr = new Gson().toJson(skuDetails);
                            strArray.add(skuDetailsStr);

                            String sku = (String)skuDetails.get("productId");
                            String type = (String)skuDetails.get("type");
                            String price = (String)skuDetails.get("price");
                            String title = (String)skuDetails.get("title");
                            String description = (String)skuDetails.get("description");

                            if(sku != null && type != null){
                                saveStringPreference(type + "_" + sku + "_price",price);
                                saveStringPreference(type + "_" + sku + "_description",description);
                                saveStringPreference(type + "_" + sku + "_title",title);
                            }
                        }

                        Preferences_.getInstance_(ctx).put(newPrefix, strArray);
                    } else {
                        boolean worked = false;
                        int i = 0;
                        @SuppressWarnings("unchecked")
                        ArrayList<Object> arrayList = (ArrayList<Object>)value;
                        try {
                            // The element type is judged by the first entry only. Keys look like
                            // "userConfig_items_0_name"; each entry's fields are stored as an
                            // object's are. A later entry that is not an object ends the loop, and
                            // the fallback below then stores the whole list too.
                            if(arrayList.size() > 0 && arrayList.get(0) instanceof LinkedTreeMap) {
                                // a list of objects is stored entry by entry, even if it fails part way
                                worked = true;
                                for(Object element : arrayList) {
                                    LinkedTreeMap<String, Object> elementMap = (LinkedTreeMap<String, Object>)element;
                                    // Each entry is copied into a HashMap because the recursive
                                    // parse takes one, and its index becomes part of the key.
                                    parse(ctx, newPrefix+"_"+i, new HashMap<String, Object>(elementMap));
                                    i++;
                                }
                            }
                        } catch(Exception e) {
                            worked = false;
                        }

                        // Reached for empty lists, lists of non-objects and lists with a later
                        // entry that is not an object; the whole list is stored under one key and
                        // a failure is ignored.
                        if(!worked) {
                            try {
                                Preferences_.getInstance_(ctx).put(newPrefix, (ArrayList) value);
                            } catch(Exception e) {
                            }
                        }
                    }

            } else if(value instanceof LinkedTreeMap) {
                HashMap<String, Object> newMap = new HashMap<String, Object>();
                Set<String> keys = ((LinkedTreeMap)value).keySet();
                for(String k : keys) {
                    newMap.put(k, ((LinkedTreeMap)value).get(k));
                }
                parse(ctx, newPrefix, newMap);
            }
        }
        // This is the only return, so the result is always true and failures surface only as
        // exceptions.
        return true;
    }

    /**
     * Writes through MainApplication.context rather than the context passed to parse.
     */
    private void saveStringPreference(String newPrefix, String value){
        Preferences_.getInstance_(MainApplication.context).put(newPrefix, value);
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * A non-null map puts parse into collecting mode, in which entries are gathered instead of
     * written to preferences.
     */
    public void setResults(HashMap<String, Object> results) {
        this.results = results;
    }

}
