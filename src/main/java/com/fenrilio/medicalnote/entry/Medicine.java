/*
 * A read-only record of a medicine's label data exposed through getters; viewtype is the only
 * field with a setter. toString combines the two names into the text shown for a medicine, falling
 * back between them so that it never returns null.
 */
package com.fenrilio.medicalnote.entry;

/**
 * A medicine. viewtype is client-side only: -1 marks a "no match" placeholder row. otc_type holds an OtcType value.
 */
public class Medicine {
    private int id;
    private String trade_name;
    private String common_name;
    private String main_ingredient;
    private String summary;
    private String indication;
    private String specification;
    private String dosage;
    private String side_effect;
    private String taboo;
    private String other;
    private String pregnant_lactating_use;
    private String pediatric_use;
    private String geriatric_use;
    private String overdose;
    private String pharmacological_toxicology;
    private String packages;
    private String storage;
    private String period;
    private String manufacturer;
    private int athletic_doping;
    private int is_basic;
    /**
     * Compare it with OtcType.getValue(); for example, 1 matches rx and 0 matches empty.
     */
    private int otc_type;
    private int viewtype;

    public int getId() {
        return id;
    }

    public String getTrade_name() {
        return trade_name;
    }

    public String getCommon_name() {
        return common_name;
    }

    public String getMain_ingredient() {
        return main_ingredient;
    }

    public String getSummary() {
        return summary;
    }

    public String getIndication() {
        return indication;
    }

    public String getSpecification() {
        return specification;
    }

    public String getDosage() {
        return dosage;
    }

    public String getSide_effect() {
        return side_effect;
    }

    public String getTaboo() {
        return taboo;
    }

    public String getOther() {
        return other;
    }

    public String getPregnant_lactating_use() {
        return pregnant_lactating_use;
    }

    public String getPediatric_use() {
        return pediatric_use;
    }

    public String getGeriatric_use() {
        return geriatric_use;
    }

    public String getOverdose() {
        return overdose;
    }

    public String getPharmacological_toxicology() {
        return pharmacological_toxicology;
    }

    public String getPackages() {
        return packages;
    }

    public String getStorage() {
        return storage;
    }

    public String getPeriod() {
        return period;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getAthletic_doping() {
        return athletic_doping;
    }

    public int getIs_basic() {
        return is_basic;
    }

    public int getOtc_type() {
        return otc_type;
    }

    public int getViewtype() {
        return viewtype;
    }

    public void setViewtype(int viewtype) {
        this.viewtype = viewtype;
    }

    /**
     * The row text: the trade name, or the common name when that is empty; both, joined by "-",
     * when they differ.
     */
    @Override
    public String toString() {
        // An empty or missing trade name falls back to the common name, and to "" when that is
        // null too.
        if (trade_name == null || trade_name.equals("")) {
            return common_name == null ? "" : common_name;
        }
        // From here on the trade name is non-empty, and it stands alone when the common name adds
        // nothing because it is missing, empty or identical.
        if (common_name == null || common_name.equals("") || trade_name.equals(common_name)) {
            return trade_name;
        }
        // For example, trade name "A" and common name "B" give "A-B".
        return trade_name + "-" + common_name;
    }
}
