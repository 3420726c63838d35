/*
 * Wraps a JSON page of models. The JSON constructor reads "total_count" and the "list" array, then
 * builds each element by reflection through the element class's public JSONObject constructor. The
 * list constructor wraps an existing list and uses its size as the total count.
 */
package jp.cyriria.sdkcore.models;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelList<T> {
    protected JSONObject data;
    protected List<T> list;
    protected int totalCount;

    @SuppressWarnings("unchecked")
    public ModelList(Class<? extends T> clazz, JSONObject data) throws JSONException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {

        this.data = data;
        this.list = new ArrayList<T>();

        // getInt throws when "total_count" is missing; this value may differ from the number of
        // elements actually parsed.
        this.totalCount = data.getInt("total_count");

        JSONArray modelsArray = data.getJSONArray("list");

        // getJSONArray throws rather than returning null when "list" is missing, so this check
        // matters only for an empty array, which leaves the list empty.
        if (modelsArray == null || modelsArray.length() <= 0)
            return;

        // clazz needs a public constructor taking a JSONObject, or NoSuchMethodException is
        // thrown; exceptions from that constructor arrive wrapped in InvocationTargetException.
        Constructor<? extends T> constructor = clazz.getConstructor(JSONObject.class);

        for (int i = 0; i < modelsArray.length(); i++) {
            JSONObject modelObject = modelsArray.getJSONObject(i);
            T model = constructor.newInstance(modelObject);
            list.add(model);
        }

    }


    /**
     * The given list is stored as-is; with null, totalCount stays 0 and getList returns null.
     */
    public ModelList(ArrayList<T> list){

        data = null;

        this.list = list;
        if(list != null){
            this.totalCount = list.size();
        }

    }

    public List<T> getList() {
        return list;
    }

    public T getModel(int index) {
        return list.get(index);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        // Falls back to the class name when built from a list, since there is no JSON to print.
        return data != null ? data.toString() : getClass().getName();
    }
}
