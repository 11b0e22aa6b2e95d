/*
 * Shows the full record of one medicine, fetched from the server by an id passed in the launching
 * intent. onCreate inflates the layout and binds every view through initView. It then checks the
 * id and calls loadData, whose success callback stores the decoded Medicine in the medicine field
 * and calls display; a failure or exception shows a toast and closes the screen. display copies
 * each text field into its NoSpaceTextView and hides the surrounding LinearLayout row when that
 * field is empty. It then sets the basic-list label and the OTC badge image, using the view
 * fields, so initView must have run first.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.nospacetextview.NoSpaceTextView;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Medicine;
import com.fenrilio.medicalnote.type.OtcType;

public class MedicineDetailActivity extends CBSActivity {

    /**
     * Holds the decoded server response; it stays null until onSuccess assigns it, so display may
     * only run after that callback.
     */
    private Medicine medicine;

    /**
     * Format template where %s takes the server host and %d the medicine id, so host H and id 42
     * give H/medicine/api/v1/medicines/42.
     */
    private String url = "%s/medicine/api/v1/medicines/%d";

    private NoSpaceTextView medicinemanufacturer;

    private NoSpaceTextView medicineperiod;

    private NoSpaceTextView medicinestorage;

    private NoSpaceTextView medicinepackage;

    private NoSpaceTextView medicinepharmacologicaltoxicology;

    private NoSpaceTextView medicineoverdose;

    private NoSpaceTextView medicineathleticdoping;

    private NoSpaceTextView medicinegeriatricuse;

    private NoSpaceTextView medicinepediatricuse;

    private NoSpaceTextView medicinepregnantlactatinguse;

    private NoSpaceTextView medicineother;

    private NoSpaceTextView medicinetaboo;

    private NoSpaceTextView medicinesideeffect;

    private NoSpaceTextView medicinedosage;

    private NoSpaceTextView medicinespecification;

    private NoSpaceTextView medicineindication;

    private NoSpaceTextView medicinesummary;

    private NoSpaceTextView medicineingredient;

    private NoSpaceTextView medicinename;

    /**
     * Id read from the intent extra; -1 is the sentinel for a missing extra.
     */
    private int medicineid;

    /**
     * Each of these layouts wraps one text view and its heading, so hiding one removes the whole
     * row when the matching field is empty; medicinenamell is bound but never hidden.
     */
    private LinearLayout medicinemanufacturerll;

    private LinearLayout medicineperiodll;

    private LinearLayout medicinestoragell;

    private LinearLayout medicinepackagell;

    private LinearLayout medicinepharmacologicaltoxicologyll;

    private LinearLayout medicineoverdosell;

    private LinearLayout medicineathleticdopingll;

    private LinearLayout medicinegeriatricusell;

    private LinearLayout medicinepediatricusell;

    private LinearLayout medicinepregnantlactatingusell;

    private LinearLayout medicineotherll;

    private LinearLayout medicinetabooll;

    private LinearLayout medicinesideeffectll;

    private LinearLayout medicinedosagell;

    private LinearLayout medicinespecificationll;

    private LinearLayout medicineindicationll;

    private LinearLayout medicinesummaryll;

    private LinearLayout medicineingredientll;

    private LinearLayout medicinenamell;

    /**
     * basiclabelView is toggled by the is_basic flag, and otclabelView shows a badge chosen from
     * the OTC type.
     */
    private ImageView basiclabelView;
    private ImageView otclabelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, since findViewById looks the views up in
        // it.
        setContentView(R.layout.activity_medicine_detail);
        initView();

        // getIntExtra returns the default -1 when the extra is absent, so a missing id and an
        // explicit -1 are both rejected with a toast and finish.
        medicineid = getIntent().getIntExtra("medicineid", -1);
        if (medicineid == -1) {
            Toast.show("参数错误");
            finish();
        } else {
            // The back button is wired only on the valid path; on the error path the screen is
            // already finishing.
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Runs after initView, so the view fields are already set when the response triggers
            // display.
            loadData();
        }

    }

    /**
     * Looks up every row container and text view by id; the casts assume the layout declares these
     * exact view types.
     */
    private void initView() {
        medicinemanufacturerll = (LinearLayout) findViewById(R.id.medicine_manufacturer_ll);
        medicinemanufacturer = (NoSpaceTextView) findViewById(R.id.medicine_manufacturer);
        medicineperiodll = (LinearLayout) findViewById(R.id.medicine_period_ll);
        medicineperiod = (NoSpaceTextView) findViewById(R.id.medicine_period);
        medicinestoragell = (LinearLayout) findViewById(R.id.medicine_storage_ll);
        medicinestorage = (NoSpaceTextView) findViewById(R.id.medicine_storage);
        medicinepackagell = (LinearLayout) findViewById(R.id.medicine_package_ll);
        medicinepackage = (NoSpaceTextView) findViewById(R.id.medicine_package);
        medicinepharmacologicaltoxicologyll = (LinearLayout) findViewById(R.id.medicine_pharmacologicaltoxicology_ll);
        medicinepharmacologicaltoxicology = (NoSpaceTextView) findViewById(R.id.medicine_pharmacologicaltoxicology);
        medicineoverdosell = (LinearLayout) findViewById(R.id.medicine_overdose_ll);
        medicineoverdose = (NoSpaceTextView) findViewById(R.id.medicine_overdose);
        medicineathleticdopingll = (LinearLayout) findViewById(R.id.medicine_athleticdoping_ll);
        medicineathleticdoping = (NoSpaceTextView) findViewById(R.id.medicine_athleticdoping);
        medicinegeriatricusell = (LinearLayout) findViewById(R.id.medicine_geriatricuse_ll);
        medicinegeriatricuse = (NoSpaceTextView) findViewById(R.id.medicine_geriatricuse);
        medicinepediatricusell = (LinearLayout) findViewById(R.id.medicine_pediatricuse_ll);
        medicinepediatricuse = (NoSpaceTextView) findViewById(R.id.medicine_pediatricuse);
        medicinepregnantlactatingusell = (LinearLayout) findViewById(R.id.medicine_pregnantlactatinguse_ll);
        medicinepregnantlactatinguse = (NoSpaceTextView) findViewById(R.id.medicine_pregnantlactatinguse);
        medicineotherll = (LinearLayout) findViewById(R.id.medicine_other_ll);
        medicineother = (NoSpaceTextView) findViewById(R.id.medicine_other);
        medicinetabooll = (LinearLayout) findViewById(R.id.medicine_taboo_ll);
        medicinetaboo = (NoSpaceTextView) findViewById(R.id.medicine_taboo);
        medicinesideeffectll = (LinearLayout) findViewById(R.id.medicine_sideeffect_ll);
        medicinesideeffect = (NoSpaceTextView) findViewById(R.id.medicine_sideeffect);
        medicinedosagell = (LinearLayout) findViewById(R.id.medicine_dosage_ll);
        medicinedosage = (NoSpaceTextView) findViewById(R.id.medicine_dosage);
        medicinespecificationll = (LinearLayout) findViewById(R.id.medicine_specification_ll);
        medicinespecification = (NoSpaceTextView) findViewById(R.id.medicine_specification);
        medicineindicationll = (LinearLayout) findViewById(R.id.medicine_indication_ll);
        medicineindication = (NoSpaceTextView) findViewById(R.id.medicine_indication);
        medicinesummaryll = (LinearLayout) findViewById(R.id.medicine_summary_ll);
        medicinesummary = (NoSpaceTextView) findViewById(R.id.medicine_summary);
        medicineingredientll = (LinearLayout) findViewById(R.id.medicine_ingredient_ll);
        medicineingredient = (NoSpaceTextView) findViewById(R.id.medicine_ingredient);
        medicinenamell = (LinearLayout) findViewById(R.id.medicine_name_ll);
        medicinename = (NoSpaceTextView) findViewById(R.id.medicine_name);

        basiclabelView = (ImageView) findViewById(R.id.medicine_label_basic);
        otclabelView = (ImageView) findViewById(R.id.medicine_label_otc);

    }

    private void loadData() {
        // The URL is rebuilt from the current server host on each call.
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), medicineid));
        // The anonymous TypeToken subclass carries the target type, so Gson decodes the response
        // body into a single Medicine.
        request.setDecoder(new GsonDecoder(new TypeToken<Medicine>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<Medicine>() {
            @Override
            public void onSuccess(Medicine entity) {
                // The entity is stored before display is called, because display reads only this
                // field.
                medicine = entity;
                display();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("药品不存在");
                finish();
            }

            @Override
            public void onException(Request request, Exception e) {
                // The base handler runs first, then the same toast and finish as for a failed
                // response.
                super.onException(request, e);
                Toast.show("药品不存在");
                finish();
            }
        });
        // Results come back only through the handler callbacks set above.
        Global.getHttpClient().send(request);
    }

    /**
     * Builds the name line from the trade name and common name, each with its label and skipped
     * when empty. Trade A and common B give two lines, and only B gives one line. Only A gives one
     * line with a trailing newline, and neither gives an empty string while the name row stays
     * visible.
     */
    private void display() {
        StringBuilder sb=new StringBuilder();
        if(!TextUtils.isEmpty(medicine.getTrade_name())){
            sb.append("商品名：");
            sb.append(medicine.getTrade_name()+"\n");
        }
        if(!TextUtils.isEmpty(medicine.getCommon_name())){
            sb.append("通用名：");
            sb.append(medicine.getCommon_name());
        }

        medicinename.setText(sb.toString());
        // Text is set for every field first, empty or not; the rows whose field is empty are
        // hidden by the checks below.
        medicineingredient.setText(medicine.getMain_ingredient());
        medicinesummary.setText(medicine.getSummary());
        medicineindication.setText(medicine.getIndication());
        medicinespecification.setText(medicine.getSpecification());
        medicinedosage.setText(medicine.getDosage());
        medicinesideeffect.setText(medicine.getSide_effect());
        medicinetaboo.setText(medicine.getTaboo());
        medicineother.setText(medicine.getOther());
        medicinepregnantlactatinguse.setText(medicine.getPregnant_lactating_use());
        medicinepediatricuse.setText(medicine.getPediatric_use());
        medicinegeriatricuse.setText(medicine.getGeriatric_use());
        medicineoverdose.setText(medicine.getOverdose());
        medicinepharmacologicaltoxicology.setText(medicine.getPharmacological_toxicology());
        medicinepackage.setText(medicine.getPackages());
        medicinestorage.setText(medicine.getStorage());
        medicineperiod.setText(medicine.getPeriod());
        medicinemanufacturer.setText(medicine.getManufacturer());
        // Athletic doping is shown as a fixed word: 0 gives 否 and any other value gives 是, and
        // this row is never hidden.
        medicineathleticdoping.setText(medicine.getAthletic_doping() == 0 ? "否" : "是");

        // TextUtils.isEmpty is true for null and for zero length. Rows are only ever set to GONE,
        // never back to VISIBLE, so this relies on display running once on a freshly inflated
        // layout.
        if (TextUtils.isEmpty(medicine.getMain_ingredient())) {
            medicineingredientll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getSummary())) {
            medicinesummaryll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getIndication())) {
            medicineindicationll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getSpecification())) {
            medicinespecificationll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getDosage())) {
            medicinedosagell.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getSide_effect())) {
            medicinesideeffectll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getTaboo())) {
            medicinetabooll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getOther())) {
            medicineotherll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getPregnant_lactating_use())) {
            medicinepregnantlactatingusell.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getPediatric_use())) {
            medicinepediatricusell.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getGeriatric_use())) {
            medicinegeriatricusell.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getOverdose())) {
            medicineoverdosell.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getPharmacological_toxicology())) {
            medicinepharmacologicaltoxicologyll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getPackages())) {
            medicinepackagell.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getStorage())) {
            medicinestoragell.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getPeriod())) {
            medicineperiodll.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(medicine.getManufacturer())) {
            medicinemanufacturerll.setVisibility(View.GONE);
        }

        // Only the value 1 shows the basic label; 0 or any other value hides it.
        if (medicine.getIs_basic() == 1) {
            basiclabelView.setVisibility(View.VISIBLE);
        } else {
            basiclabelView.setVisibility(View.GONE);
        }

        // The OTC type is compared with each OtcType value in turn. rx, otc2 and otc1 swap in
        // their badge image and leave visibility as the layout sets it, while empty or any
        // unmatched value hides the badge.
        if (medicine.getOtc_type() == OtcType.rx.getValue()) {
            otclabelView.setImageResource(R.mipmap.icon_medicinedetail_rx);
        } else if (medicine.getOtc_type() == OtcType.empty.getValue()) {
            otclabelView.setVisibility(View.GONE);
        } else if (medicine.getOtc_type() == OtcType.otc2.getValue()) {
            otclabelView.setImageResource(R.mipmap.icon_medicinedetail_otc2);
        } else if (medicine.getOtc_type() == OtcType.otc1.getValue()) {
            otclabelView.setImageResource(R.mipmap.icon_medicinedetail_otc1);
        } else {
            otclabelView.setVisibility(View.GONE);
        }

    }
}
