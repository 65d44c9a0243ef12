/*
 * Shows and edits the signed-in user's profile. On view creation it reads the stored token and
 * login name, POSTs for the profile, turns placeholder values into empty strings in userInfoMap
 * and fills the form from it. The title-bar button reads the form back, shows a loading dialog and
 * POSTs the edited fields; confirming the success dialog finishes the activity. userInfoMap is the
 * shared state: while it is null, initDate fetches from the server, and once it is filled a
 * recreated view renders from it, with any city picked on the pushed city screen merged in first.
 * The year, month and day fields are shared by the birthday parser and the date picker, and
 * loading holds the one dialog that the running request's callback dismisses.
 */
package net.zensara.sdevice.aircleaner.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.zensara.sdevice.aircleaner.R;
import net.zensara.sdevice.aircleaner.core.Const;
import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.sdevice.mqtt.MqttServiceDelegate;
import net.zensara.ugenframework.Dialog;
import net.zensara.ugenframework.JsonHelper;
import net.zensara.ugenframework.Storage;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT messages reach this screen through handleMessage, which only logs them.
 */
public class Fragment_userinfo extends BaseFragment implements MqttServiceDelegate.MessageHandler {
    
    private static String TAG = "=====Fragment_userinfo.class====";
    private Context context;
    private Handler indexHandler;
    private Runnable indedRunnable;
    private EditText nicknameEditText;
    private EditText emailBoxEditText;
    private TextView cityTextView;
    private EditText addressEditText;
    private TextView birthdayTextView;
    private EditText mobileNOEditText;
    private Switch sexSwitch;
    /**
     * The sex switch keeps this field at 0 or 1. It is sent as the string "0" or "1", and a loaded
     * value of "1" turns the switch on.
     */
    private int sex = 0;
    /**
     * Stays null until a fetch parses, then holds nine string keys: nickname, sex, faceimg,
     * website, location, company, email, address and birthday. Being a field, it outlives the
     * view, so a later onCreateView on the same instance renders from it instead of fetching
     * again.
     */
    private Map<String,String> userInfoMap = null;
    private String loginName;
    /**
     * These start as today's date in initView and are replaced by the loaded birthday. The month
     * is zero-based throughout, as DatePickerDialog expects.
     */
    private int year,month,day;
    /**
     * Each request stores its dialog here before sending, and that request's callbacks dismiss it.
     */
    private ProgressDialog loading ;
    private String userToken;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "in onCreate");
        super.onCreate(savedInstanceState);
        // The handler and runnable set the title bar text after a delay scheduled in initDate.
        indexHandler = new Handler();
        indedRunnable = new Runnable(){
            @Override
            public void run() {
                setTitle("账号设置");
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "in onCreateView");
        
        final View view = super.onCreateView(inflater, R.layout.fragment_userinfo, container, false);
        context = getActivity();
        // The token is read again on each view creation and sent as "token " plus its value in the
        // Authorization header of both requests.
        userToken = Storage.get4prefs(context, "userToken", String.class).toString();
        
        // A city chosen on the city screen comes back through memory storage. It is written into
        // userInfoMap and then cleared, so it is applied only once and a later return does not
        // overwrite the loaded value. Before the user info has loaded there is no map: the pick is
        // dropped and initDate loads again.
        final Object tempCity = Storage.get4mem("city");
        Log.i(TAG,"in onCreateView tempCity==="+tempCity);
        if(tempCity != null && !tempCity.toString().equals("")){
            if(userInfoMap != null) userInfoMap.put("location", tempCity.toString());
            Storage.put4mem("city","");
        }
        
        initView(view);
        // This must run after initView, because it writes into mobileNOEditText and renderUserInfo
        // fills the other widgets that initView looks up.
        initDate();
        
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取数据
                        String nickname = nicknameEditText.getText().toString();
                        // The field set by the switch becomes the string sent, for example 1
                        // becomes "1".
                        String sexStr = String.valueOf(sex);
                        // No face image is collected here, so an empty string is always sent.
                        String faceimg = "";
                        String city = cityTextView.getText().toString();
                        String email = emailBoxEditText.getText().toString();
                        String address = addressEditText.getText().toString();
                        String birthday = birthdayTextView.getText().toString();
                        
                        // The dialog is stored in the field so that the update callbacks can
                        // dismiss it.
                        loading = Dialog.showLoadingDialog(context);
                        updateUserInfo(nickname,sexStr,faceimg,city,email,address,birthday);
                
            }
        };
        // onDestroyView clears this button so that the listener does not stay attached after the
        // view is gone.
        setTitleBarRightBtn("完成",clickListener);
        
        // The keyboard stays hidden on entry, even though the first widget is a text field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        return view;
    }
    
    private void initView(View view){
        Log.i(TAG, "in initView star");
        
        nicknameEditText = (EditText)view.findViewById(R.id.nickname_edittext);
        birthdayTextView = (TextView)view.findViewById(R.id.birthday_inputText);
        emailBoxEditText = (EditText)view.findViewById(R.id.email_edittext);
        mobileNOEditText = (EditText)view.findViewById(R.id.mobile_edittext);
        cityTextView = (TextView)view.findViewById(R.id.city_edittext);
        addressEditText = (EditText)view.findViewById(R.id.address_edittext);
        
        View setpassword = view.findViewById(R.id.setpasswordRelativeLayout);
        setpassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new Fragment_resetpassword();
                push(newFragment, true);
              }
        });
        View cityRelativeLayout = view.findViewById(R.id.cityRelativeLayout);
        cityRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city screen returns its choice through the memory storage key "city", which
                // onCreateView reads when this view is created again.
                Fragment newFragment = new Fragment_setCity();
                push(newFragment, true);
              }
        });
        // 传入年月日--->取当前的年月日
        final Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        birthdayTextView.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                // The picker opens on the current field values: the loaded birthday, the last pick
                // or today.
                DatePickerDialog datePicker = new DatePickerDialog(
                        getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int selectedYear,
                                    int selectedMonth, int selectedDay) {
                                year = selectedYear;
                                // DatePicker months are zero-based, so the text shows
                                // selectedMonth + 1, and the field keeps the zero-based value for
                                // the next picker. For example, picking March gives selectedMonth
                                // 2, the text "2024-3-5" and month 2.
                                month = selectedMonth;
                                day = selectedDay;
                                 birthdayTextView.setText(
                                          new StringBuilder().append(selectedYear).append("-")
                                            .append((selectedMonth + 1)).append("-")
                                            .append(selectedDay)
                                            .toString());
                            }
                        }, year, month, day);
                datePicker.show();
            }
        });
        
        // 性別按鈕
        sexSwitch = (Switch)view.findViewById(R.id.sex_switch);
        // The field only changes on a toggle. renderUserInfo's setChecked fires this listener when
        // the state changes, which keeps sex in step with loaded data.
        sexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            sex = 1;
                        } else {
                            sex = 0;
                        }
                    }
                });
        
        Log.i(TAG, "in initView end");
        
    }
    
    
    /**
     * 加载数据
     */
    private void initDate(){
        // A null map means nothing has loaded yet, or the last parse failed, so the server is
        // asked. Otherwise the kept data is drawn again.
        if(userInfoMap==null){
         // The title is set 500 ms later through the handler rather than here.
         indexHandler.postDelayed(indedRunnable, 500);
         loginName = Storage.get4prefs(context, "loginName", String.class).toString();
         // The mobile number is not editable and shows the stored login name, not a server value.
         // The update request never sends it.
         mobileNOEditText.setEnabled(false);
         mobileNOEditText.setText(loginName);
         // getUserInfo's callbacks dismiss this dialog.
         loading = Dialog.showLoadingDialog(getActivity());
         getUserInfo();
        }else{
            renderUserInfo();
        }
    }
    
    /**
     * 渲染个人信息
     */
    private void renderUserInfo(){
        Log.i(TAG,"in renderUserInfo");
        Log.i(TAG,userInfoMap.get("location"));
        if(nicknameEditText!=null) {
            nicknameEditText.setText(userInfoMap.get("nickname"));
        }
        if(birthdayTextView!=null) birthdayTextView.setText(userInfoMap.get("birthday"));
        String birthdays = userInfoMap.get("birthday");
        // The date fields are parsed from a set birthday, not from "" or "0000-00-00"; the month
        // is kept zero-based for the date picker.
        if(!birthdays.equals("") && !birthdays.equals("0000-00-00")){
            // The birthday is expected as year-month-day with hyphens. A month part of 07 gives
            // month 6, because it is stored zero-based.
            String[] days = birthdays.split("-");
            year = Integer.valueOf(days[0]).intValue();
            month = Integer.valueOf(days[1]).intValue() - 1;
            day = Integer.valueOf(days[2]).intValue();
        }
        if(emailBoxEditText!=null) emailBoxEditText.setText(userInfoMap.get("email"));
        if(cityTextView!=null) cityTextView.setText(userInfoMap.get("location"));
        if(cityTextView!=null) addressEditText.setText(userInfoMap.get("address"));
        // Only the exact string "1" turns the switch on, so "0" or a sex emptied from "null" turns
        // it off.
        if(userInfoMap.get("sex").equals("1")){
            sexSwitch.setChecked(true);
        }else{
            sexSwitch.setChecked(false);
        }
    }
    
    /**
     * 获取个人信息
     */
    private void getUserInfo(){
        // Each request builds its own HttpUtils with the shared timeout from Const.
        HttpUtils http = new HttpUtils();
        http.configTimeout(Const.HTTP_TIMEOUT);
        RequestParams params = new RequestParams();
        // Both requests send these same four headers: a JSON content type, an application id, a
        // signature from ToolUtils and the user token.
        params.addHeader("Content-Type", "application/json");
        params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
        params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
        params.addHeader("Authorization", "token "+userToken);
        try {
            // The body is an empty JSON object, so the token header is what tells the server which
            // user to return.
            JSONObject postParam = new JSONObject();
            StringEntity entity = new StringEntity(postParam.toString(),"UTF-8");
            params.setBodyEntity(entity);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // 发送数据
        http.send(HttpRequest.HttpMethod.POST,
                "https://api.calderio.io/v1/userinfo/get.json",
                params,
                new RequestCallBack<String>(){
            
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i(TAG,responseInfo.result);
                
                // A body that is literally "false" skips parsing and only dismisses the dialog.
                // The map stays null, so the next view creation fetches again.
                if(!responseInfo.result.equals("false")){
                    try {
                        // The map is replaced before parsing. If parsing throws, the map is
                        // dropped again and the failure shown, as when the request fails.
                        userInfoMap = new HashMap<String,String>();
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        String nickname = JsonHelper.getString(jsonObject, "nickname");
                        String sex = JsonHelper.getString(jsonObject, "sex");
                        String faceimg = JsonHelper.getString(jsonObject, "faceimg");
                        String website = JsonHelper.getString(jsonObject, "website");
                        String location = JsonHelper.getString(jsonObject, "location");
                        String company = JsonHelper.getString(jsonObject, "company");
                        String email = JsonHelper.getString(jsonObject, "email");
                        String address = JsonHelper.getString(jsonObject, "address");
                        String birthday = JsonHelper.getString(jsonObject, "birthday");
                        
                        // An empty or "null" nickname falls back to the login name, so the form
                        // never shows a blank nickname after a successful load.
                        if(nickname.equals("null")||nickname.equals("")) nickname = loginName;
                        if(sex.equals("null")) sex ="";
                        if(faceimg.equals("null")) faceimg = "";
                        if(website.equals("null")) website = "";
                        if(company.equals("null")) company = "";
                        // Location, email and address also treat "(null)" as empty, while the
                        // other fields only treat "null" that way.
                        if(location.equals("null")||location.equals("(null)")) location = "";
                        if(email.equals("null")||email.equals("(null)")) email = "";
                        if(address.equals("null")||address.equals("(null)")) address = "";
                        if(birthday.equals("null")) birthday = "";
                        
                        // The nickname is also kept in prefs under "nickName", which the update
                        // success path overwrites with the edited value.
                        Storage.put4prefs(context,"nickName",nickname);
                        userInfoMap.put("nickname", nickname);
                        userInfoMap.put("sex", sex);
                        userInfoMap.put("faceimg", faceimg);
                        userInfoMap.put("website", website);
                        userInfoMap.put("location", location);// 城市
                        userInfoMap.put("company", company);
                        userInfoMap.put("email", email);
                        userInfoMap.put("address", address);
                        userInfoMap.put("birthday", birthday);
                        
                        renderUserInfo();
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        userInfoMap = null;
                        Dialog.showAlert("获取个人信息失败", getActivity());
                    }
                }
                // This dismiss runs after a successful parse, a parse failure and a "false" body.
                loading.dismiss();
            }
            
            @Override
            public void onFailure(HttpException error, String msg) {
                loading.dismiss();
                Dialog.showAlert("获取个人信息失败", getActivity());
            }
        });
    }
    
    /**
     * 修改个人資料
     */
    private void updateUserInfo(final String nickname, String sex, String faceimg, 
            String location, String email, String address,String birthday){
        Log.i(TAG,"in click");
        
        // Website and company are always sent empty here, so the values loaded into userInfoMap
        // for them are not sent back.
        JSONObject postParam = new JSONObject();
        try {
            postParam.put("nickname", nickname);
            postParam.put("sex", sex);
            postParam.put("faceimg", faceimg);
            postParam.put("website", "");
            postParam.put("location", location);
            postParam.put("company", "");
            postParam.put("email", email);
            postParam.put("address", address);
            postParam.put("birthday", birthday);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        HttpUtils http = new HttpUtils();
        http.configTimeout(Const.HTTP_TIMEOUT);
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        params.addHeader("X-Application-Id", "YOUR_APPLICATION_ID");
        params.addHeader("X-Request-Sign", ToolUtils.getRequestSign());
        params.addHeader("Authorization", "token "+userToken);
        try {
            StringEntity entity = new StringEntity(postParam.toString(),"UTF-8");
            params.setBodyEntity(entity);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // 发送数据 
        http.send(
                HttpRequest.HttpMethod.POST, 
                "https://api.calderio.io/v1/userinfo/update.json", 
                params, 
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Any response that reaches onSuccess is handled as saved: the dialog
                        // closes, the edited nickname is stored and the confirmation appears.
                        loading.dismiss();
                        
                        Storage.put4prefs(context,"nickName",nickname);
                        
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("修改成功");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialog,int which)
                               {
                                   dialog.dismiss();
                                   // Confirming closes the whole host activity, not just this
                                   // fragment.
                                   getActivity().finish();
                               }
                           });
                          builder.create().show();
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        loading.dismiss();
                        Dialog.showAlert("注册失败！", getActivity());
                    }
        });
    }
    
    @Override
    public void onDestroyView() {
        // The right title-bar button is cleared before the view goes, so the next screen does not
        // show "完成" with this fragment's listener.
        setTitleBarRightBtn("",null);
        super.onDestroyView();
    }
    
    @Override
    public void handleMessage(String topic, byte[] payload) {
        // Messages are logged and otherwise ignored.
        Log.i(TAG,"in handleMessage");
    }
    
   
}
