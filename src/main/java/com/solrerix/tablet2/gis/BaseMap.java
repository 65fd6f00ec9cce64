/*
 * Serializable base-map definition whose URL and credentials are exposed through the
 * ICanCreateLayer accessors. GetNoBaseMap lazily creates one shared "No BaseMap" placeholder with
 * AutoNumber -1. equals treats any BaseMap with AutoNumber -1 as equal to another such map.
 * IsValid decides whether a definition can be used.
 */
package com.solrerix.tablet2.gis;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.tablet2.gis.ui.ICanCreateLayer;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseMap implements ICanCreateLayer, Serializable {

    static final long serialVersionUID = 1l;
    public int AutoNumber;
    public String Name;
    public String Url;
    public String UserName;
    public String Password;
    public String TokenServiceUrl;


    /**
     * Spatial reference given as WKID or WKT text; IsValid requires it to be non-empty.
     */
    public String SpatialReferenceTextWKIDorWKT;

    @Override
    public String toString() {
        return this.Name;
    }

    @Override
    public String Password()
    {
        return this.Password;
    }

    @Override
    public String TokenServiceUrl()
    {
        return this.TokenServiceUrl;
    }

    @Override
    public String UserName()
    {
        return this.UserName;
    }

    @Override
    public String Url()
    {
        return this.Url;
    }

    public boolean isImageLayer(){
        return MapHelper.isImageUrl(Url);
    }

    private static BaseMap _createdBaseMap = null;

    /**
     * Every call after the first returns the same placeholder instance.
     */
    public static BaseMap GetNoBaseMap(){
        if(_createdBaseMap == null)
        {
            _createdBaseMap = new BaseMap();
            _createdBaseMap.AutoNumber = -1;
            _createdBaseMap.Name = "No BaseMap";
        }
        return _createdBaseMap;
    }

    /**
     * Example: when the incoming AutoNumber is -1, the result is whether this AutoNumber is also
     * -1, so two placeholders compare equal. For any other AutoNumber, Object.equals is used,
     * which is true only for the same instance.
     */
    public boolean equals(Object incoming){
        boolean result = false;

        if(incoming == null || !(incoming instanceof BaseMap))
            return false;

        int incomingID = ((BaseMap)incoming).AutoNumber;
        if(incomingID == -1)
            result = this.AutoNumber == incomingID;
        else result =  super.equals(incoming);


        return result;
    }

    /**
     * Checks run in order: a Name starting with "bing" in any case fails, then an empty Url, an
     * empty spatial reference, or a Url that URLUtil rejects. Last, the final slash-separated
     * segment must be non-empty.
     */
    public boolean IsValid(){
        if(this.Name.toLowerCase().startsWith("bing")) return false;
        if(TextUtils.isEmpty(this.Url) || TextUtils.isEmpty(SpatialReferenceTextWKIDorWKT)
                || !URLUtil.isValidUrl(this.Url))
            return false;

        String[] split = this.Url.split("/");
        if(split.length <= 0) return false;
        if(TextUtils.isEmpty(split[split.length - 1])) return false;

        return true;
    }

}
