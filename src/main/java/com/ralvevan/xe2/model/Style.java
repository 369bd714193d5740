/*
 * Holds a list of style entries as read from JSON with Gson. The top-level key "styles" fills the
 * list, and each entry carries the same four values as the Filters constants: a name, a model
 * file, a thumbnail file and a colour, with the snake_case keys model_name and thumb_name mapped
 * to camel-case fields.
 */
package com.ralvevan.xe2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Style implements Serializable {

    @SerializedName("styles")
    private List<StyleItem> styleItemList;

    /**
     * Keeps the list reference passed in, so later changes the caller makes to that list show
     * through getStyleItemList.
     */
    public Style(List<StyleItem> styleItemList) {
        this.styleItemList = styleItemList;
    }

    public List<StyleItem> getStyleItemList() {
        return styleItemList;
    }

    public void setStyleItemList(List<StyleItem> styleItemList) {
        this.styleItemList = styleItemList;
    }

    /**
     * Declared as a non-static inner class, so building a StyleItem with new needs an enclosing
     * Style instance.
     */
    public class StyleItem implements Serializable {

        /**
         * No SerializedName here, so Gson matches the JSON keys name and color by field name.
         */
        private String name;

        @SerializedName("model_name")
        private String modelName;

        @SerializedName("thumb_name")
        private String thumbName;

        private String color;

        public StyleItem(String name, String modelName, String thumbName, String color) {
            this.name = name;
            this.modelName = modelName;
            this.thumbName = thumbName;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public String getThumbName() {
            return thumbName;
        }

        public void setThumbName(String thumbName) {
            this.thumbName = thumbName;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }
}
