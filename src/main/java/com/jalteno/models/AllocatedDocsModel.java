/*
 * Public-field record that ties a doc entry, by docid and docusername, to an infection by
 * infectionid and infectionguid, along with its sent flag and its added and sent times.
 */
package com.jalteno.models;

public class AllocatedDocsModel {

   public int id;

   public int docid;
   public String docusername;
    public String doclastname;
    public String docfirstname;
   public String docemail;
   public String docfullname;
    public String docprofile;

   public Long infectionid;
   public int sent;
   public String infectionguid;
   public Long dateadded;
   public Long datesent;

    /**
     * Leaves id at 0 and infectionguid and datesent null; neither constructor sets the first name,
     * last name, email or profile fields, so they must be assigned directly.
     */
    public AllocatedDocsModel(int docid,String docusername ,String docfullname,Long infectionid,int sent,Long dateadded){
        this.docid = docid;
        this.docusername = docusername;
        this.docfullname = docfullname;
        this.infectionid = infectionid;
        this.sent = sent;
        this.dateadded = dateadded;

    }

    public AllocatedDocsModel(int id,int docid,String docusername ,String docfullname,Long infectionid,int sent,String infectionguid,Long dateadded,Long datesent){
        this.id = id;
        this.docid = docid;
        this.docusername = docusername;
        this.docfullname = docfullname;
        this.infectionid = infectionid;
        this.sent = sent;
        this.infectionguid = infectionguid;
        this.dateadded = dateadded;
        this.datesent = datesent;
    }
}
