/*
 * Records which top-level drive sections are turned on and what they are called, and turns that
 * into an ordered list of SortModel entries through getSortModels. Fixed sections carry one of the
 * STATIC_TYPE or TYPE_ constants. Each item of publicListClassModels becomes an entry of type
 * NO_STATIC_TYPE with its class id attached. SortModel equality looks only at name, type and class
 * id.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.quaviro.sdk.disk.R;
import com.quaviro.sled.util.UITools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiskSortNameModel implements Serializable{

    /**
     * The numbers are identifiers, not list positions. getSortModels checks the sections in the
     * order private, team, org, open (5), public (3) and attention (6), then adds the class
     * entries.
     */
    public static final int STATIC_TYPE_PRIVATE = 0;
    public static final int STATIC_TYPE_TEAM = 1;
    public static final int STATIC_TYPE_ORG = 2;
    public static final int STATIC_TYPE_PUBLIC = 3;
    /**
     * NO_STATIC_TYPE marks entries built from publicListClassModels; only those entries get a
     * classId and a PublicListClassModel.
     */
    public static final int NO_STATIC_TYPE = 4;
    public static final int STATIC_TYPE_OPEN = 5;
    public static final int TYPE_MY_ATTENTION = 6;

    protected boolean enabledTeam;
    protected boolean enabledOrg;
    protected boolean enabledPublic;
    protected boolean enableOpen;
    protected boolean enableAttention; // 开启关注文档
    protected String privateName;
    protected String teamName;
    protected String orgName;
    protected String publicName;
    protected boolean enabledPrivate;
    /**
     * title is read and written only through getShareWebPageTitle and setShareWebPageTitle.
     */
    protected String title;
    private List<PublicListClassModel> publicListClassModels;

    public String getPrivateName() {
        return privateName;
    }

    public void setPrivateName(String privateName) {
        this.privateName = privateName;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPublicName() {
        return publicName;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public boolean isEnabledTeam() {
        return enabledTeam;
    }

    public void setEnabledTeam(boolean enabledTeam) {
        this.enabledTeam = enabledTeam;
    }

    public boolean isEnabledOrg() {
        return enabledOrg;
    }

    public void setEnabledOrg(boolean enabledOrg) {
        this.enabledOrg = enabledOrg;
    }

    public boolean isEnabledPublic() {
        return enabledPublic;
    }

    public void setEnabledPublic(boolean enabledPublic) {
        this.enabledPublic = enabledPublic;
    }

    public List<PublicListClassModel> getPublicListClassModels() {
        return publicListClassModels;
    }

    public void setPublicListClassModels(List<PublicListClassModel> publicListClassModels) {
        this.publicListClassModels = publicListClassModels;
    }

    /**
     * Builds a fresh list on each call. Each enabled fixed section uses its configured name, or a
     * localized string from UITools when that name is null or empty. For example, with
     * enabledPrivate and enabledTeam true, teamName empty and two class models present, the list
     * has four entries: the private name, the team resource text, then the two class names.
     */
    public ArrayList<SortModel> getSortModels(){
        ArrayList<SortModel> sortModels = new ArrayList<>();
        SortModel sortModel = new SortModel();
        if(this.enabledPrivate) {
            sortModel.setName(TextUtils.isEmpty(privateName) ? UITools.getLocaleTextResource(R.string.personal) : privateName);
            sortModel.setType(STATIC_TYPE_PRIVATE);
            sortModels.add(sortModel);
        }
        if(enabledTeam){
            SortModel sortModel1 = new SortModel();
            sortModel1.setName(TextUtils.isEmpty(teamName) ?  UITools.getLocaleTextResource(R.string.team): teamName);
            sortModel1.setType(STATIC_TYPE_TEAM);
            sortModels.add(sortModel1);
        }
        if(enabledOrg){
            SortModel sortModel2 = new SortModel();
            sortModel2.setName(TextUtils.isEmpty(orgName) ? UITools.getLocaleTextResource(R.string._contact_tab_organization_text) : orgName);
            sortModel2.setType(STATIC_TYPE_ORG);
            sortModels.add(sortModel2);
        }
        if(enableOpen){
            SortModel sortModel3 = new SortModel();
            // The open section has no configurable name and always takes the resource text.
            sortModel3.setName(UITools.getLocaleTextResource(R.string.open_document));
            sortModel3.setType(STATIC_TYPE_OPEN);
            sortModels.add(sortModel3);
        }
        // 资源库入口已关闭
        enabledPublic = false;
        // Because the field itself is overwritten rather than the branch being skipped,
        // isEnabledPublic returns false after any call to this method, whatever was set before.
        if(enabledPublic) {
            SortModel sortModel4 = new SortModel();
            sortModel4.setName(TextUtils.isEmpty(publicName) ? UITools.getLocaleTextResource(R.string.resource_lib) : publicName);
            sortModel4.setType(STATIC_TYPE_PUBLIC);
            sortModels.add(sortModel4);
        }
        // 关注文档入口已关闭
        enableAttention = false;
        // enableAttention is likewise reset on every call, so the attention entry never appears in
        // the result.
        if(enableAttention){
            SortModel sortModel5 = new SortModel();
            sortModel5.setName(UITools.getLocaleTextResource(R.string.str_microblog_my_attention));
            sortModel5.setType(TYPE_MY_ATTENTION);
            sortModels.add(sortModel5);
        }
        // A null or empty list adds nothing. Otherwise the class entries follow the fixed ones in
        // list order, each named from its model, with no check for duplicate or empty names.
        if(publicListClassModels  != null && publicListClassModels.size() > 0) {
            for (int i = 0; i < publicListClassModels.size(); i++) {
                PublicListClassModel publicListClassModel = publicListClassModels.get(i);
                SortModel model = new SortModel();
                model.setType(NO_STATIC_TYPE);
                model.setName(publicListClassModel.getName());
                model.setClassId(publicListClassModel.getId());
                model.setPublicListClassModel(publicListClassModel);
                sortModels.add(model);
            }
        }
        return sortModels;
    }

    public String getShareWebPageTitle() {
        return title;
    }

    public void setShareWebPageTitle(String shareWebPageTitle) {
        this.title = shareWebPageTitle;
    }

    /**
     * One row of the section list: a display name, a type constant from the outer class, and, for
     * class entries only, the class id and the source model.
     */
    public static class SortModel implements Serializable{
        private String name;
        private int type;
        private String classId;
        private PublicListClassModel publicListClassModel;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getClassId() {
            return classId;
        }

        public void setClassId(String classId) {
            this.classId = classId;
        }

        public PublicListClassModel getPublicListClassModel() {
            return publicListClassModel;
        }

        public void setPublicListClassModel(PublicListClassModel publicListClassModel) {
            this.publicListClassModel = publicListClassModel;
        }

        /**
         * publicListClassModel is ignored, so two entries with the same type, name and class id
         * are equal even if they point at different model objects.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SortModel sortModel = (SortModel) o;

            if (type != sortModel.type) return false;
            if (name != null ? !name.equals(sortModel.name) : sortModel.name != null) return false;
            return classId != null ? classId.equals(sortModel.classId) : sortModel.classId == null;
        }

        @Override
        public int hashCode() {
            // classId is mixed in only when it is non-null. With a null classId the hash is 31
            // times the name hash plus type, so a null name with type 4 gives 4. Equal entries
            // still hash alike, because both sides skip the same step.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + type;
            if (classId != null) {
                result = 31 * result + classId.hashCode();
            }
            return result;
        }
    }

}
