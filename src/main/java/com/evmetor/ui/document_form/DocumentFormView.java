/*
 * Getter and setter pairs the presenter uses to read and fill a document form, plus domains that
 * fill the type choices and build identifier fields. In DocumentFormFragment the setters write
 * widgets, so they need the views to exist, and identifier values should be set before their types
 * domain to appear as initial text.
 */
package com.evmetor.ui.document_form;

import java.util.List;
import java.util.Map;

public interface DocumentFormView {

    public String getDocTitle();
    public void setDocTitle(String title);

    public void setDocAuthors(List authors);
    public List getDocAuthors();

    public String getDocAbstract();
    public void setDocAbstract(String abstractString);

    public String getDocType();
    public void setDocType(String docType);

    public List getDocTags();
    public void setDocTags(List tags);

    public String getDocSource();
    public void setDocSource(String source);

    public Integer getDocYear();
    public void setDocYear(Integer year);

    public String getDocVolume();
    public void setDocVolume(String volume);

    public String getDocIssue();
    public void setDocIssue(String issue);

    public String getDocPages();
    public void setDocPages(String pages);

    public Map getDocumentIdentifiersValues();
    public void setDocIdentifiersValues(Map values);

    public void setDocIdentifierTypesDomain(Map values);

    void setDocTypesDomain(Map values);

    /**
     * True for a fresh form; false once the view was restored from saved state.
     */
    boolean shouldPopulateViewWithDefaultValues();

    void setShouldPopulateViewWithDefaultValues(boolean shouldPopulate);

    void showError(int resId);
}
