/*
 * Shows and edits the settings of the selected Bluetooth device, keeping three stores in step: the
 * preference widgets with their default shared preferences, a per-device preferences file named
 * after the device's mesh address, and the mRedwoodsSetting object the service holds for that
 * device. onCreate loads the per-device file into mRedwoodsSetting and builds the preference
 * screen. onResume then pushes mRedwoodsSetting back into the widgets and starts listening. While
 * listening, each stored change runs onSharedPreferenceChanged and updateSettings, which copy the
 * default store into the per-device file and reload mRedwoodsSetting from it. A language choice
 * also switches the resource locale and posts ChangeLanguageEvent, which refreshView handles by
 * relabelling the screen.
 */
package com.ixvonor.wdluo.redwoods;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Settings screen built on the support preference library that also listens to its own preference
 * store, so each stored change reaches the per-device file.
 */
public class RedwoodsSettingsActivity extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set once in onCreate, and the methods that reach the device list, selected index or service
     * do so through it. They therefore depend on onCreate having run first.
     */
    CustomApplication mApplication;
    /**
     * Fallback that updateSettings uses when the per-device file has no LanguageDisplayType.
     * Nothing in this class reassigns it, so it keeps its initial value.
     */
    String localeLanguage1 = "";
    /**
     * Key of the last preference the user tapped, set in onPreferenceTreeClick. updateSettings
     * switches language only while this names LanguageDisplayType. It is never cleared, so it
     * keeps naming the last tapped preference until another one is tapped.
     */
    String preferenceClick;

    /**
     * Creates the fragment with an empty arguments Bundle. The screen takes all its state from the
     * application, not from arguments.
     */
    public static RedwoodsSettingsActivity newInstance(){
        RedwoodsSettingsActivity fragment = new RedwoodsSettingsActivity();
        fragment.setArguments(new Bundle());
        return  fragment;
    }

    //设置界面初始化
    @Override
    public void onCreate(Bundle paramBundle) {
        // Fills the selected device's mRedwoodsSetting from storage before the preference screen
        // exists, so onResume and refreshView have values to show. Loading is skipped when the
        // index is negative or the service is not bound, and mRedwoodsSetting then keeps what it
        // held.
        super.onCreate(paramBundle);
        // The cast needs the app's Application class to be CustomApplication; any other class
        // makes onCreate throw ClassCastException.
        mApplication = (CustomApplication)getActivity().getApplication();
        System.out.println("RedwoodsSettingsActivity---------->onCreate Start");
        //红杉模块
        if (mApplication.deviceIndex >= 0 && mApplication.mBluetoothLeService != null) {
            System.out.println("RedwoodsSettingsActivity---------->更改设置界面相关参数");
            // The system language picks the fallback display language: "en" becomes
            // "EnglishDisplay", "zh" becomes the default_setting_LanguageDisplayType string, and
            // any other code, such as "fr", is kept as it is.
            String localeLanguage = Locale.getDefault().getLanguage();
            if ("zh".equals(localeLanguage)) {
                localeLanguage = getString(R.string.default_setting_LanguageDisplayType);
            }else if("en".equals(localeLanguage)){
                localeLanguage = "EnglishDisplay";
            }
            SharedPreferences preferencesLanguage = mApplication.getApplicationContext().getSharedPreferences("Language", Context.MODE_PRIVATE);
            // A language saved earlier in the shared "Language" file overrides that fallback. It
            // is used only if the device file has no LanguageDisplayType, so the order is:
            // per-device choice, then saved choice, then system language.
            String prefercesLanguage = preferencesLanguage.getString("LanguageDisplayType", localeLanguage);
            try {
                // The file name is the mesh address in decimal; for example, meshAddr 5 gives the
                // file "5". updateSettings builds the same name, so both methods read and write
                // one file per device.
                String MeshAddress = "" + (mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).meshAddr);
                SharedPreferences preferences = mApplication.getApplicationContext().getSharedPreferences(MeshAddress, Context.MODE_PRIVATE);
                // The VTRW2NAME flag in the device file picks the default product name used when
                // no ProductName is saved. Only the exact text "VTRW2" selects the second default.
                String productNames = preferences.getString("VTRW2NAME", "");//产品名称

                if ("VTRW2".equals(productNames)){
                    mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName =
                            preferences.getString("ProductName", getString(R.string.default_setting_ProductNameTwo));//产品名称
                }else{
                    mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName =
                            preferences.getString("ProductName", getString(R.string.default_setting_ProductName));//产品名称
                }
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UnitDisplay =
                        preferences.getString("UnitDisplay", getString(R.string.default_setting_UnitDisplay));//单位选择
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType =
                        preferences.getString("HistoryDisplayType", getString(R.string.default_setting_HistoryDisplayType));//历史数据显示方式
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.MapsDisplayType =
                        preferences.getString("MapsDisplayType", getString(R.string.default_setting_MapsDisplayType));//地图显示方式
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType =
                        preferences.getString("LanguageDisplayType", prefercesLanguage);//语言显示方式
                // Integer.valueOf throws NumberFormatException if the resource text is not a whole
                // number. The catch below then stops the load, so the fields after this one keep
                // their old values.
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.AlertRssi =
                        preferences.getInt("AlertRssi", Integer.valueOf(getString(R.string.default_setting_AlertRssi)));//丢失警报距离
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.AlertDelicacy =
                        preferences.getInt("AlertDelicacy", Integer.valueOf(getString(R.string.default_setting_AlertDelicacy)));//警报的灵敏度
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.MeasurePeriod =
                        preferences.getInt("MeasurePeriod", Integer.valueOf(getString(R.string.default_setting_MeasurePeriod)));//测量间隔
                // Boolean.valueOf gives true only for the text "true", ignoring case. Any other
                // resource text yields false rather than an error.
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableVerify =
                        preferences.getBoolean("EnableVerify", Boolean.valueOf(getString(R.string.default_setting_EnableVerify)));//启用校验
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableWarning =
                        preferences.getBoolean("EnableWarning", Boolean.valueOf(getString(R.string.default_setting_EnableWarning)));//启用报警
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.AutoLink =
                        preferences.getBoolean("AutoLink", Boolean.valueOf(getString(R.string.default_setting_AutoLink)));//自动重连
                // The Vibration field is stored under the key "VibrationAlert", the same key that
                // updateSettings reads back.
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.Vibration =
                        preferences.getBoolean("VibrationAlert", Boolean.valueOf(getString(R.string.default_setting_Vibration)));//震动报警
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UserPhotoFileName =
                        preferences.getString("UserPhotoFileName", getString(R.string.default_setting_UserPhotoFileName));//用户设置图片名称
                // The threshold has no resource default, so a device with no saved threshold gets
                // 0.
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.WarningValue =
                        preferences.getFloat("WarningValue", 0f);//报警阈值
            } catch (Exception e) {
                // Any failure is printed and loading stops at that point; the screen is still
                // built below.
                e.printStackTrace();
            }
        }
        try {
            // The hierarchy is built here because onCreatePreferences is empty. The findPreference
            // calls elsewhere need the keys defined in this XML and get null for any that are
            // missing.
            addPreferencesFromResource(R.xml.preferences);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs after the screen exists, because languageType changes list preferences found in it.
        languageType();//语言种类更改
        System.out.println("RedwoodsSettingsActivity---------->onCreate");
    }

    /**
     * Required by PreferenceFragmentCompat and left empty, because onCreate already adds the
     * preferences from XML.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        //PreferenceFragmentCompat继承之后必须实现的方法
    }

    /**
     * Undoes both registrations made in onResume, so events and preference changes are handled
     * only while the screen is in the foreground. The calls must stay paired with onResume, since
     * EventBus rejects a second register of the same subscriber.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * EventBus subscriber with no thread mode given, so it runs on the posting thread and is
     * called straight away by the posts in onResume and updateSettings. It reapplies the chosen
     * locale, then sets titles, values and summaries from resources so the text follows the new
     * language.
     */
    @Subscribe
    public void refreshView(ChangeLanguageEvent changeLanguageEvent) {
        if (mApplication.deviceIndex < 0 || mApplication.mBluetoothLeService == null) {
            return; // no device selected, or the service not bound yet
        }
        //显示语言进行更改时候需要修改
        String language = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;
        // Any value other than "ChineseDisplay" or "EnglishDisplay" leaves the locale unchanged.
        if (!language.isEmpty() && language.equals("ChineseDisplay")) {
            cn();
        }else if (!language.isEmpty() && language.equals("EnglishDisplay")) {
            en();
        }
        // languageType repeats the locale switch and also swaps the list entry labels, so the
        // getEntry calls below return labels in the chosen language.
        languageType();//语言种类更改
        //首次进入显示
        String productName = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName;//产品名称
        // The values come from mRedwoodsSetting, not from the widgets, so the screen shows the
        // device object as updateSettings last loaded it.
        String unitDisplay = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UnitDisplay;//单位选择
        String historyDisplayType = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType;//历史数据显示方式
        String mapsDisplayType = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.MapsDisplayType;//地图显示方式
        String languageDisplayType = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;//语言显示方式
        boolean isEnableVerify = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableVerify;//启用校验值
        boolean isEnableWarning = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableWarning;//启用报警值
        float warningValue = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.WarningValue;//报警阈值


        //历史数据显示方式
        ListPreference listPreference1 = (ListPreference) findPreference("HistoryDisplayType");
        // setValue comes before getEntry because the summary is the label at the position of the
        // current value among the entry values; for example, a value at index 1 shows the second
        // label. A value that is not in the list gives a null entry and no summary.
        listPreference1.setValue(historyDisplayType);
        listPreference1.setSummary(listPreference1.getEntry());
        listPreference1.setTitle(R.string.historical_data_display_method);
        listPreference1.setDialogTitle(R.string.historical_data_display_method);

        //地图显示方式
        ListPreference listPreference2 = (ListPreference) findPreference("MapsDisplayType");
        listPreference2.setValue(mapsDisplayType);
        listPreference2.setSummary(listPreference2.getEntry());
        listPreference2.setTitle(R.string.map_display_mode);
        listPreference2.setDialogTitle(R.string.map_display_mode);

        //语言显示方式
        ListPreference listPreference3 = (ListPreference) findPreference("LanguageDisplayType");
        listPreference3.setValue(languageDisplayType);
        listPreference3.setSummary(listPreference3.getEntry());
        listPreference3.setTitle(R.string.language_display_mode);
        listPreference3.setDialogTitle(R.string.language_display_mode);

        //单位显示
        ListPreference listPreference4 = (ListPreference) findPreference("UnitDisplay");
        listPreference4.setValue(unitDisplay);
        listPreference4.setSummary(listPreference4.getEntry());
        listPreference4.setTitle(R.string.display_unit);
        listPreference4.setDialogTitle(R.string.click_to_set_the_display_unit);

        //product Name
        EditTextPreference editTextPreference0 = (EditTextPreference) findPreference("ProductName");
        // The summary takes the text the widget already stores, then setText loads the name from
        // mRedwoodsSetting and also writes it to the preference store.
        editTextPreference0.setSummary(editTextPreference0.getText());
        editTextPreference0.setText(productName);
        editTextPreference0.setTitle(R.string.product_name);
        editTextPreference0.setDialogTitle(R.string.product_name);

        //报警阈值
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("WarningValue");
        editTextPreference.setSummary(R.string.click_warning_threshold);
        // The float is shown as Java text; for example, 12.5f becomes "12.5" and 0f becomes "0.0".
        // updateSettings parses that text back.
        editTextPreference.setText(String.valueOf(warningValue));
        editTextPreference.setTitle(R.string.warning_threshold);
        editTextPreference.setDialogTitle(R.string.warning_threshold);

        //报警启用
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("EnableWarning");
        checkBoxPreference.setSummary(R.string.turn_on_warning);
        checkBoxPreference.setChecked(isEnableWarning);
        checkBoxPreference.setSummaryOff(R.string.warning_function_off);
        checkBoxPreference.setSummaryOn(R.string.warning_function_on);
        checkBoxPreference.setTitle(R.string.turn_on_warning);

        //校验值设置
        CheckBoxPreference checkBoxPreference1 = (CheckBoxPreference) findPreference("EnableVerify");
        // The plain summary is "true" or "false", but once on and off summaries are set, a
        // CheckBoxPreference shows the one that matches its checked state.
        checkBoxPreference1.setSummary(String.valueOf(isEnableVerify));
        checkBoxPreference1.setSummaryOn(R.string.calibration_function_on);
        checkBoxPreference1.setSummaryOff(R.string.calibration_function_off);
        checkBoxPreference1.setChecked(isEnableVerify);
        checkBoxPreference1.setTitle(R.string.turn_on_verification);

        // These four preferences get only a title, reread from resources under the current locale.
        findPreference("PCSettingName").setTitle(R.string.name_setting);
        findPreference("PCMeasurementSetup").setTitle(R.string.measurement_setup);
        findPreference("PCDisplaySetting").setTitle(R.string.display_setting);
        findPreference("PCWarningSetting").setTitle(R.string.warning_setting);

    }

    /**
     * Each time the screen returns to the foreground it reregisters, relabels through refreshView
     * and copies mRedwoodsSetting into the widgets, so the screen shows the device's values rather
     * than what the widget store last held.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registration must come before the post, or refreshView would not receive the event.
        EventBus.getDefault().register(this);
        // The event is posted before the change listener is registered below, so the values
        // refreshView writes into the widgets here do not reach onSharedPreferenceChanged.
        EventBus.getDefault().post(new ChangeLanguageEvent());
        // Once registered (until onPause), every edit made on this screen goes through
        // onSharedPreferenceChanged and then updateSettings.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        System.out.println("RedwoodsSettingsActivity---------->onResume");
        //首次进入显示
        try {
            // This block has no device check; if the service is missing, the call throws and the
            // catch below leaves the widgets as they were.
            String productName = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName;//产品名称
            String unitDisplay = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UnitDisplay;//单位选择
            String historyDisplayType = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType;//历史数据显示方式
            String mapsDisplayType = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.MapsDisplayType;//地图显示方式
            String languageDisplayType = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;//语言显示方式
            boolean isEnableVerify = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableVerify;//启用校验值
            boolean isEnableWarning = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableWarning;//启用报警值
            float warningValue = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.WarningValue;//报警阈值

            SharedPreferences mySharedPreferences = mApplication.getApplicationContext().getSharedPreferences("Language", Context.MODE_PRIVATE);
            String language = mySharedPreferences.getString("LanguageDisplayType", "");

            //历史数据显示方式
            ListPreference listPreference1 = (ListPreference) findPreference("HistoryDisplayType");
            listPreference1.setSummary(listPreference1.getEntry());
            listPreference1.setValue(historyDisplayType);

            //地图显示方式
            ListPreference listPreference2 = (ListPreference) findPreference("MapsDisplayType");
            listPreference2.setSummary(listPreference2.getEntry());
            listPreference2.setValue(mapsDisplayType);

            //语言显示方式
            ListPreference listPreference3 = (ListPreference) findPreference("LanguageDisplayType");
            listPreference3.setSummary(listPreference3.getEntry());
            listPreference3.setValue(languageDisplayType);

            //单位显示
            ListPreference listPreference4 = (ListPreference) findPreference("UnitDisplay");
            listPreference4.setSummary(listPreference4.getEntry());
            listPreference4.setValue(unitDisplay);

            //product Name
            EditTextPreference editTextPreference0 = (EditTextPreference) findPreference("ProductName");
            // Here the summary is the name itself rather than the stored text, so it matches what
            // setText writes next.
            editTextPreference0.setSummary(productName);
            editTextPreference0.setText(productName);

            //报警阈值
            EditTextPreference editTextPreference = (EditTextPreference) findPreference("WarningValue");
            editTextPreference.setSummary(String.valueOf(warningValue));
            editTextPreference.setText(String.valueOf(warningValue));

            //报警启用
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("EnableWarning");
            checkBoxPreference.setSummary(String.valueOf(isEnableWarning));
            checkBoxPreference.setChecked(isEnableWarning);

            //校验值设置
            CheckBoxPreference checkBoxPreference1 = (CheckBoxPreference) findPreference("EnableVerify");
            checkBoxPreference1.setSummary(String.valueOf(isEnableVerify));
            checkBoxPreference1.setChecked(isEnableVerify);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The store calls this for each changed key while the listener is registered. List and
     * edit-text keys first get their summary refreshed from the widget. Then, for any key,
     * updateSettings copies the whole set, so even keys such as "MeasurePeriod" or "UserName" that
     * nothing else here handles still cause a full save.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        System.out.println("设置界面隐藏状态：数据改变");
        if(key.equals("MeasurePeriod") || key.equals("HistoryDisplayType") || key.equals("MapsDisplayType")
                || key.equals("LanguageDisplayType") || key.equals("UnitDisplay")){
            // The cast needs the key to belong to a ListPreference on this screen.
            ListPreference listPreference = (ListPreference) findPreference(key);
            listPreference.setSummary(listPreference.getEntry());
        }
        if(key.equals("ProductName") || key.equals("UserName") || key.equals("WarningValue")){
            EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
            editTextPreference.setSummary(editTextPreference.getText());
        }
        System.out.println("设置界面隐藏状态：更新保存数据");
        // 通知修改信息
        try {
            // getString inside updateSettings throws IllegalStateException when the fragment has
            // no context. Catching it drops a change that arrives then instead of crashing.
            updateSettings();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the tapped key before the default handling opens the dialog, so when the value
     * change arrives, updateSettings knows which preference was edited.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        preferenceClick = preference.getKey();
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Only logs the new hidden state; nothing is saved or reloaded on hide or show.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        System.out.println("设置界面隐藏状态："+hidden);
    }

    /**
     * Copies the editable settings from the default shared preferences, where the widgets store
     * them, into the per-device file, then reloads each field of mRedwoodsSetting from that file.
     * Keys not written here, such as AlertRssi or AutoLink, keep what the file already held. It
     * acts only when a device is selected and needs the service to be bound.
     */
    public void updateSettings() {
        if (mApplication.deviceIndex >= 0) {
            String MeshAddress = "" + (mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).meshAddr);//MeshAddress - 分组的key
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mApplication.getApplicationContext());//获取默认值
            SharedPreferences updatePreferences = mApplication.getApplicationContext().getSharedPreferences(MeshAddress, Context.MODE_PRIVATE);//获取
            SharedPreferences.Editor editor = updatePreferences.edit();
            // Here the VTRW2NAME flag is read from the default store, while onCreate reads it from
            // the device file.
            String productNames = defaultPreferences.getString("VTRW2NAME", "");//产品名称
            if ("VTRW2".equals(productNames)){
                //修改指定值
                editor.putString("ProductName", defaultPreferences.getString("ProductName", getString(R.string.default_setting_ProductNameTwo)));//产品名称
            }else{
                //修改指定值
                editor.putString("ProductName", defaultPreferences.getString("ProductName", getString(R.string.default_setting_ProductName)));//产品名称
            }
            editor.putString("UnitDisplay", defaultPreferences.getString("UnitDisplay", getString(R.string.default_setting_UnitDisplay)));//单位显示
            editor.putString("HistoryDisplayType", defaultPreferences.getString("HistoryDisplayType", getString(R.string.default_setting_HistoryDisplayType)));//历史数据显示方式
            editor.putString("MapsDisplayType", defaultPreferences.getString("MapsDisplayType", getString(R.string.default_setting_MapsDisplayType)));//地图显示方式
            editor.putString("LanguageDisplayType", defaultPreferences.getString("LanguageDisplayType", getString(R.string.default_setting_LanguageDisplayType)));//语言显示方式
            editor.putBoolean("EnableVerify", defaultPreferences.getBoolean("EnableVerify", Boolean.valueOf(getString(R.string.default_setting_EnableVerify))));//校验值设置
            editor.putBoolean("EnableWarning", defaultPreferences.getBoolean("EnableWarning", Boolean.valueOf(getString(R.string.default_setting_EnableWarning))));//报警值使能
            // The edit box stores the threshold as text in the default store, while the per-device
            // file keeps it as a float. The string is parsed here; for example, "12.5" is stored
            // as 12.5f, and a missing key becomes "0", which is stored as 0f. Text that is no
            // number, or none, keeps the threshold saved before.
            try {
                editor.putFloat("WarningValue", Float.parseFloat(defaultPreferences.getString("WarningValue", "0")));//警报阈值
            } catch (NumberFormatException e) {
                // the threshold saved before stays
            }
            // apply updates the in-memory copy at once and writes to disk later, so the reads
            // below already see the new values.
            editor.apply();

            // getSharedPreferences returns the cached instance for a name within the process, so
            // this reads the values just applied.
            updatePreferences = mApplication.getApplicationContext().getSharedPreferences(MeshAddress, Context.MODE_PRIVATE);
            if ("VTRW2".equals(productNames)){
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName =
                        updatePreferences.getString("ProductName", getString(R.string.default_setting_ProductNameTwo));//产品名称
            }else{
                mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.ProductName =
                        updatePreferences.getString("ProductName", getString(R.string.default_setting_ProductName));//产品名称
            }
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UnitDisplay =
                    updatePreferences.getString("UnitDisplay", getString(R.string.default_setting_UnitDisplay));//单位选择
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType =
                    updatePreferences.getString("HistoryDisplayType", getString(R.string.default_setting_HistoryDisplayType));//历史数据显示方式
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.MapsDisplayType =
                    updatePreferences.getString("MapsDisplayType", getString(R.string.default_setting_MapsDisplayType));//地图显示方式
            // With no stored language, the field falls back to localeLanguage1 rather than to a
            // resource default.
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType =
                    updatePreferences.getString("LanguageDisplayType", localeLanguage1);//语言显示方式
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.AlertRssi =
                    updatePreferences.getInt("AlertRssi", Integer.valueOf(getString(R.string.default_setting_AlertRssi)));//丢失警报距离
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.AlertDelicacy =
                    updatePreferences.getInt("AlertDelicacy", Integer.valueOf(getString(R.string.default_setting_AlertDelicacy)));//警报的灵敏度
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableVerify =
                    updatePreferences.getBoolean("EnableVerify", Boolean.valueOf(getString(R.string.default_setting_EnableVerify)));//启用校验
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.EnableWarning =
                    updatePreferences.getBoolean("EnableWarning", Boolean.valueOf(getString(R.string.default_setting_EnableWarning)));//启用报警
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.AutoLink =
                    updatePreferences.getBoolean("AutoLink", Boolean.valueOf(getString(R.string.default_setting_AutoLink)));//自动重连
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.Vibration =
                    updatePreferences.getBoolean("VibrationAlert", Boolean.valueOf(getString(R.string.default_setting_Vibration)));//震动报警
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.UserPhotoFileName =
                    updatePreferences.getString("UserPhotoFileName", getString(R.string.default_setting_UserPhotoFileName));//用户设置图片名称
            mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.WarningValue =
                    updatePreferences.getFloat("WarningValue", 0f);//报警阈值
            //显示语言方式改变
            String language = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;//语言显示方式
            SharedPreferences mySharedPreferences = mApplication.getApplicationContext().getSharedPreferences("Language", Context.MODE_PRIVATE);
            SharedPreferences.Editor editors = mySharedPreferences.edit();
            // The language file and the locale change only when the last tapped preference was the
            // language list. Other edits copy the settings without touching the locale.
            if (preferenceClick != null && preferenceClick.equals("LanguageDisplayType")){
                // Only "EnglishDisplay" and "ChineseDisplay" are acted on; any other value reaches
                // the post below without being saved or applied.
                if (language.equals("EnglishDisplay")) {
                    editors.putString("LanguageDisplayType", "EnglishDisplay");
                    // Saving to the shared "Language" file makes this choice the fallback that
                    // onCreate uses for devices with no language of their own.
                    editors.apply();
                    en();
                }else if (language.equals("ChineseDisplay")) {
                    editors.putString("LanguageDisplayType", "ChineseDisplay");
                    editors.apply();
                    cn();
                }
                // Posted after the locale switch, so refreshView reads its titles and labels under
                // the new locale.
                EventBus.getDefault().post(new ChangeLanguageEvent());
            }
        }
    }

    /**
     * Applies the device's language choice to the resource locale and to the list entry labels;
     * values other than the two known ones change neither. For English it also selects
     * "EnglishDisplay" in the language list, which writes that value to the widget store.
     */
    public void languageType(){
        if (mApplication.deviceIndex < 0 || mApplication.mBluetoothLeService == null) {
            return; // no device selected, or the service not bound yet
        }
        //系统语言首次更改
        String language = mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.LanguageDisplayType;//语言显示方式
        if (!language.isEmpty() && language.equals("ChineseDisplay")){
            languageTypeCN();
            cn();
        }else if (!language.isEmpty() && language.equals("EnglishDisplay")){
            languageTypeEN();
            ListPreference listPreference3 = (ListPreference) findPreference("LanguageDisplayType");
            listPreference3.setValue("EnglishDisplay");
            en();
        }
    }

    /**
     * Replaces the visible labels of the three list preferences with the *_name arrays, leaving
     * the entry values alone so stored values stay valid. Each array needs at least as many items
     * as its list has values, since labels are matched to values by index.
     */
    public void languageTypeCN(){
        Resources resources = this.getResources();
        String[] historyDisplayTypes = resources.getStringArray(R.array.history_display_type_name);
        String[] mapsDisplayTypes = resources.getStringArray(R.array.maps_display_type_name);
        String[] languageDisplayTypes = resources.getStringArray(R.array.language_display_type_name);
        //显示语言方式切换
        ListPreference historyDisplay = (ListPreference) findPreference("HistoryDisplayType");
        ListPreference mapsDisplay = (ListPreference) findPreference("MapsDisplayType");
        ListPreference languageDisplay = (ListPreference) findPreference("LanguageDisplayType");
        historyDisplay.setEntries(historyDisplayTypes);
        mapsDisplay.setEntries(mapsDisplayTypes);
        languageDisplay.setEntries(languageDisplayTypes);
    }

    /**
     * Same as languageTypeCN, but takes the labels from the *_value arrays.
     */
    public void languageTypeEN(){
        Resources resources = this.getResources();
        String[] historyDisplayTypes = resources.getStringArray(R.array.history_display_type_value);
        String[] mapsDisplayTypes = resources.getStringArray(R.array.maps_display_type_value);
        String[] languageDisplayTypes = resources.getStringArray(R.array.language_display_type_value);
        //显示语言方式切换
        ListPreference historyDisplay = (ListPreference) findPreference("HistoryDisplayType");
        ListPreference mapsDisplay = (ListPreference) findPreference("MapsDisplayType");
        ListPreference languageDisplay = (ListPreference) findPreference("LanguageDisplayType");
        historyDisplay.setEntries(historyDisplayTypes);
        mapsDisplay.setEntries(mapsDisplayTypes);
        languageDisplay.setEntries(languageDisplayTypes);
    }

    /**
     * Sets the locale on the configuration held by the fragment's resources and pushes it back
     * with updateConfiguration, so later lookups through these resources return English strings.
     * Text already on screen changes only when it is reread, as refreshView does.
     */
    public void en(){
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        //应用用户选择语言
        configuration.locale = Locale.ENGLISH;
        resources.updateConfiguration(configuration, dm);
    }

    /**
     * Same as en, but with Locale.CHINA, so lookups resolve to the zh-CN resources where they
     * exist.
     */
    public void cn(){
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        //应用用户选择语言
        configuration.locale = Locale.CHINA;
        resources.updateConfiguration(configuration, dm);
    }
}
