/*
 * Holds a group's id, name, description and whether it supports PTT and PTV, and can be
 * serialized. Every field is final and set only by the constructor, which does not check the
 * values.
 */
package com.calrevex.app.utils.models;

import java.io.Serializable;

public class Group implements Serializable{
    private final int id;
    private final String name;
    private final String description;
    private final boolean hasPTT;
    private final boolean hasPTV;

    public Group(int nId, String nName, String nDesc, boolean nPTT, boolean nPTV){
        this.id=nId;
        this.name = nName;
        this.description = nDesc;
        this.hasPTT = nPTT;
        this.hasPTV = nPTV;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasPTT() {
        return hasPTT;
    }

    public boolean hasPTV() {
        return hasPTV;
    }

}
