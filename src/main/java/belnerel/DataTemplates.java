/*
 * Indexes the templates of a result document by their type and answers lookups for a template's
 * column names, separator and name. The constructor fills the map once, message templates first
 * and table templates second, and each lookup reads that map, returning an empty value when the
 * type is unknown.
 */
package belnerel;

import java.util.HashMap;
import java.util.regex.Pattern;

import output.config.ResultDocument;
import output.config.TemplateDocument;

public class DataTemplates {
    private ResultDocument resultXml;
    /**
     * Keyed by template type.
     */
    private HashMap<String, TemplateDocument.Template> templates;
    
    public DataTemplates(ResultDocument resultXml){
        this.resultXml = resultXml;
        templates = new HashMap<>();
        Initialize();
    }
    
    private void Initialize(){
        TemplateDocument.Template[] messageTemplates = resultXml.getResult().getMessages().getTemplateArray();
        for (TemplateDocument.Template t : messageTemplates) {
            this.templates.put(t.getType(), t);
        }
        
        // Table templates go in after message templates, so a table template replaces a message
        // template of the same type.
        TemplateDocument.Template[] tableTemplates = resultXml.getResult().getTables().getTemplateArray();
        for (TemplateDocument.Template t : tableTemplates) {
            this.templates.put(t.getType(), t);
        }
    }
    
    /**
     * An unknown type yields an empty array instead of null. The separator is quoted, so split
     * takes it as it is written and not as a regular expression.
     */
    String[] getColumns(String templateType){
        TemplateDocument.Template t = this.templates.get(templateType);
        if(t == null){
            return new String[0];
        }
        return t.getColumns().getStringValue().split(Pattern.quote(t.getSeparator().getStringValue()));
    }
    
    /**
     * An unknown type yields an empty string.
     */
    String getSeparator(String templateType){
        TemplateDocument.Template t = this.templates.get(templateType);
        if(t == null){
            return "";
        }
        return t.getSeparator().getStringValue();
    }
    
    /**
     * Empty string for an unknown type, as in getSeparator.
     */
    String getName(String templateType){
        TemplateDocument.Template t = this.templates.get(templateType);
        if(t == null){
            return "";
        }
        return t.getName();
    }
}
