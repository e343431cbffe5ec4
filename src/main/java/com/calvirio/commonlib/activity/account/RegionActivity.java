/*
 * Country picker that lists regions from a bundled JSON table, lets the user filter them by name
 * or search key, and returns the chosen code and name as an activity result under "region_value"
 * and "region_name". The static initializer builds the table, the default region and the shared
 * static list region_source. initView rebuilds region_source each time the screen opens. The
 * adapter, item clicks, the search watcher and the section index all read that same list. The
 * selection is held in regionValue and regionName; it comes from the launching intent or, when
 * that has none, from the default after a short delay.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tutk.IOTC.JSONHelper;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.util.StringMatcher;
import com.calvirio.commonlib.view.IndexableListView;
import com.calvirio.commonlib.viewmodel.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RegionActivity extends BaseAppCompatActivity {
    EditText search;
    ListView lst;
    IndexableListView indexlistview;
    /**
     * Static and shared by every instance. Search filtering replaces its contents in place; the
     * full sorted list is restored each time the screen opens.
     */
    private static List<RegionView> region_source = new ArrayList<>();
    RegionListAdapter regionListAdapter;
    private String regionValue;
    private String regionName;
    /**
     * Full parsed table shared by all instances. Search filtering and restoreRegionSource rebuild
     * region_source from it, so it always holds the unfiltered data.
     */
    static Country[] countries = null;

    /**
     * Computed once in the static initializer; default_regionName is set only when some table
     * entry has exactly this code.
     */
    private static String default_regionValue;
    private static String default_regionName;

    static {
        String country = getCountry().toUpperCase();
        String json = getJson("country/" + CameraModel.getLocale(App.getContext()) + "-" +country.toUpperCase() + ".json");
        if(json.isEmpty())
            json = getJson("country/" + CameraModel.getLocale(App.getContext()) + ".json");
        if(json.isEmpty())
            json = getJson("country/en-US.json");
        countries = JSONHelper.parseArray(json, Country.class);

        // Example: a locale region of "CA" is used when the table contains CA. Otherwise a "zh"
        // language picks "CN", and anything else picks "US".
        if(!country.isEmpty() && contains(country))
            default_regionValue = country;
        else if(CameraModel.getLocale(App.getContext()).equals("zh"))
            default_regionValue = "CN";
        else
            default_regionValue = "US";

        // Builds the initial list and looks up the default's display name by an exact,
        // case-sensitive code match.
        for (int i = 0; i < countries.length; i++) {
            RegionView region = new RegionView();
            String code = countries[i].countryCode.toLowerCase().trim();
            region.name = countries[i].countryName;
            region.value = countries[i].countryCode;
            region.searchKey = countries[i].countryPinyin;
            if(region.value.equals(default_regionValue))
                default_regionName = region.name;
            region_source.add(region);
        }

        sortRegionSource();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_region);
        initView();
    }

    /**
     * OK returns the selection only when both code and name are non-empty; otherwise the tap is
     * ignored and the screen stays open. Back just finishes, keeping any result that
     * scrollToPosition already set.
     */
    public void doClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            if(TextUtils.isEmpty(regionValue) || TextUtils.isEmpty(regionName))
                return;
            Intent data = new Intent();
            data.putExtra("region_value", regionValue);
            data.putExtra("region_name", regionName);
            this.setResult(RESULT_OK, data);
            this.finish();
        } else if (view.getId() == R.id.img_back) {
            this.finish();
        }
    }

    @Override
    protected void initView() {
        super.initView();
        search = (EditText)findViewById(R.id.edt_search);
        lst = (ListView)findViewById(R.id.lst_region);
        // The preselection comes from the caller's extras, and either value may be null.
        regionValue = getIntent().getStringExtra("region_value");
        regionName = getIntent().getStringExtra("region_name");
        // The static list may still hold a filtered result from an earlier visit, so it is rebuilt
        // in full before the adapter reads it.
        restoreRegionSource();
        regionListAdapter = new RegionListAdapter(this);
        lst.setAdapter(regionListAdapter);
        lst.setFastScrollEnabled(true);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index region_source, which is the filtered list while a search is
                // active, so the tapped row maps to the right country. The redraw moves the check
                // mark.
                regionName = region_source.get(position).name;
                regionValue = region_source.get(position).value;
                regionListAdapter.notifyDataSetChanged();
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-blank text keeps entries whose name or search key contains the text,
                // ignoring case, in table order and unsorted. These entries get no searchKey, so
                // getSections then builds the index from name letters.
                if(editable != null && ! editable.toString().trim().isEmpty()){
                    region_source.clear();
                    for (int i = 0; i < countries.length; i++) {
                        if(countries[i].countryName.toLowerCase().indexOf(editable.toString().toLowerCase()) >= 0 ||
                                countries[i].countryPinyin.toLowerCase().indexOf(editable.toString().toLowerCase()) >= 0) {
                            RegionView region = new RegionView();
                            String code = countries[i].countryCode.toLowerCase().trim();
                            region.name = countries[i].countryName;
                            region.value = countries[i].countryCode;
                            region_source.add(region);
                        }
                    }

                }else{
                    // Clearing the search rebuilds the full list in sorted order, with searchKey.
                    // It also re-derives regionName from the selected code.
                    region_source.clear();
                    for (int i = 0; i < countries.length; i++) {
                        RegionView region = new RegionView();
                        String code = countries[i].countryCode.toLowerCase().trim();
                        region.name = countries[i].countryName;
                        region.value = countries[i].countryCode;
                        region.searchKey = countries[i].countryPinyin;
                        if(region.value.equals(regionValue))
                            regionName = region.name;
                        region_source.add(region);
                    }
                    sortRegionSource();
                }
                // Goes through the adapter override, which also drops the cached section letters.
                regionListAdapter.notifyDataSetChanged();
            }
        });

        // With no preselected code, the default is applied 100 ms later on the main thread, and
        // only when both default strings are non-empty; the list is then redrawn and scrolled to
        // it.
        if(regionValue == null || regionValue.isEmpty()){
            if(!default_regionValue.isEmpty() && !default_regionName.isEmpty()){
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        regionValue = default_regionValue;
                        regionName = default_regionName;
                        regionListAdapter.notifyDataSetChanged();
                        scrollToPosition();
                    }
                }, 100);
            }
        }else{
            scrollToPosition();
        }
    }

    /**
     * Finds the row whose code equals regionValue, ignoring case and surrounding spaces, selects
     * it and sets RESULT_OK with the current code and name. Leaving with back therefore still
     * returns the preselected or default region. If no row matches, the list position and the
     * result stay unchanged.
     */
    private void scrollToPosition(){
        if(regionValue != null && ! regionValue.isEmpty()){
            for (int i = 0; i < region_source.size(); i++) {
                if(region_source.get(i).value.toLowerCase().trim().equals(regionValue.toLowerCase().trim())){
                    lst.setSelection(i);
                    Intent data = new Intent();
                    data.putExtra("region_value", regionValue);
                    data.putExtra("region_name", regionName);
                    RegionActivity.this.setResult(RESULT_OK, data);
                    break;
                }
            }
        }
    }

    /**
     * Adapter over the static region_source. It implements SectionIndexer so fast scroll can jump
     * by first letter, and strings caches those section letters.
     */
    protected class RegionListAdapter extends BaseAdapter implements SectionIndexer {
        private LayoutInflater mInflater;
        private String[] strings;

        public RegionListAdapter(Context client) {
            mInflater = LayoutInflater.from(client);
        }

        public int getCount() {
            return region_source.size();
        }

        public Object getItem(int position) {
            return region_source.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Clearing the cache makes the next getSections call rebuild the letters from the changed
         * list.
         */
        @Override
        public void notifyDataSetChanged() {
            strings = null;
            super.notifyDataSetChanged();
        }

        /**
         * Reuses row views through ViewHolder. The check icon shows only on the row whose code
         * equals regionValue, ignoring case and surrounding spaces.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_list_region_item, null);
                holder = new ViewHolder();
                holder.img_region_checked_icon= (ImageView) convertView.findViewById(R.id.img_region_checked_icon);
                holder.txt_item_title = (TextView) convertView.findViewById(R.id.txt_item_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (null != holder) {
                holder.txt_item_title.setText(region_source.get(position).name);
                if(regionValue != null && regionValue.toLowerCase().trim().equals(region_source.get(position).value.toLowerCase().trim())){
                    holder.img_region_checked_icon.setVisibility(View.VISIBLE);
                }else{
                    holder.img_region_checked_icon.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            for (int i = 0; i < region_source.size(); i++) {
                if (!TextUtils.isEmpty(region_source.get(i).searchKey)) {
                    if (StringMatcher.match(String.valueOf(region_source.get(i).searchKey.charAt(0)).toUpperCase(), (String) getSections()[sectionIndex])) {
                        return i;
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(region_source.get(i).name.charAt(0)).toUpperCase(), (String) getSections()[sectionIndex])) {
                        return i;
                    }
                }
            }

            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public synchronized Object[] getSections() {
            // Cached until the data changes; notifyDataSetChanged rebuilds it. An empty list has
            // no sections. Example: keys "aodaliya", "baxi", "bolan" give sections "A", "B".
            if (null == strings && !region_source.isEmpty()) {
                ArrayList<String> letter_list = new ArrayList<String>();
                // The first row alone decides the source: if it has no key, every row's letter
                // comes from StringMatcher.getFirstLetter of its name.
                boolean isLetter = true;
                if(TextUtils.isEmpty(region_source.get(0).searchKey))
                    isLetter = false;
                for (int i = 0; i < region_source.size(); i++) {
                    String val = "";
                    if(isLetter) {
                        val = String.valueOf(region_source.get(i).searchKey.charAt(0)).toUpperCase();
                    }else {
                        val = StringMatcher.getFirstLetter(region_source.get(i).name).toUpperCase();
                    }
                    // Letters are kept in list order without duplicates, so they follow the order
                    // of region_source.
                    if(!letter_list.contains(val))
                        letter_list.add(val);
                }
                strings = new String[letter_list.size()];
                letter_list.toArray(strings);
            }
            return strings;
        }

        public final class ViewHolder {
            public TextView txt_item_title;
            public ImageView img_region_checked_icon;
        }
    }

    /**
     * One list row: the display name, the country code as value, and the key used for sorting and
     * sections.
     */
    protected static class RegionView {
        public int img;
        public String name;
        public String value;
        public String searchKey;
    }

    public static String getCountry(){
        Configuration cf = App.getContext().getResources().getConfiguration();
        Locale locale = cf.locale;
        if(locale == null)
            return "";
        return locale.getCountry().toLowerCase();
    }

    /**
     * Case-insensitive check that the table has the given code; the static initializer calls it
     * only after countries is set.
     */
    private static boolean contains(String country){
        for (Country item : countries) {
            if (item.countryCode.toLowerCase().equals(country.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the full list, search keys included, in sorted order.
     */
    private static void restoreRegionSource() {
        region_source.clear();
        for (Country item : countries) {
            RegionView region = new RegionView();
            region.name = item.countryName;
            region.value = item.countryCode;
            region.searchKey = item.countryPinyin;
            region_source.add(region);
        }
        sortRegionSource();
    }

    private static void sortRegionSource() {
        // Compares by searchKey when the left entry has one, otherwise by name. String.compareTo
        // is case-sensitive, so uppercase letters sort before lowercase.
        Collections.sort(region_source, new Comparator<RegionView>() {
            @Override
            public int compare(RegionView lhs, RegionView rhs) {
                if(TextUtils.isEmpty(lhs.searchKey))
                    return lhs.name.compareTo(rhs.name);
                return lhs.searchKey.compareTo(rhs.searchKey);
            }
        });
    }

    /**
     * Lines are joined without separators, and any IOException, including a missing asset, yields
     * "", which drives the static initializer's fallbacks.
     */
    private static String getJson(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = App.getContext().getAssets();
            try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
                String line;
                while ((line = bf.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return stringBuilder.toString();
    }
}
