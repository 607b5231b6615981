/*
 * Four source sections, each carrying a fixed label that getValue returns; FROM_SEARCH gives
 * "Search".
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

public enum ParentCategory {
    FROM_HOME("Home"), FROM_SEARCH("Search"), FROM_RADIO("Radio"), FROM_LIBRARY("Library");

    String value;

    ParentCategory(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
