/*
 * Plain mutable bean with no checks or copying: each setter stores the reference it is given, so
 * lists passed to setTitle or setKeywords stay shared with the caller.
 */
package com.jalvonor.common.search.sync.model;

import java.util.List;

/**
 * One document to sync: the indexed fields, and the object the ext-field-to-index-map SpEL paths
 * read (as #obj).
 */
public class IndexInData {

    /**
     * The tests show that SearchSync.save skips a document whose docId is null and reports it as
     * "docId is empty" under its list position.
     */
    private String docId;

    private List<String> title;

    private List<String> keywords;

    private String mark;

    /**
     * A primitive float, so a weight that was never set reads as 0, not null.
     */
    private float weight;

    private String bType;

    private String data;

    /**
     * Any bean will do; SpEL reaches it through its getters, so #obj.titleExt calls getTitleExt().
     */
    private Object extIndexObject;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public List<String> getTitle() {
        return title;
    }

    public void setTitle(List<String> title) {
        this.title = title;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getbType() {
        return bType;
    }

    public void setbType(String bType) {
        this.bType = bType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Object getExtIndexObject() {
        return extIndexObject;
    }

    public void setExtIndexObject(Object extIndexObject) {
        this.extIndexObject = extIndexObject;
    }
}
