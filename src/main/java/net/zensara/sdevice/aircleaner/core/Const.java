/*
 * Shared constants: HTTP and app settings, screen titles, user-facing messages, the JSON commands
 * published to the device, and maps that turn device values into display labels. Every command is
 * an object with an "action" and a "data" string. DeviceActivity caches replies under the action,
 * and the mode, speed and wind data values are the keys of modelMap, speedMap and windMap.
 */
package net.zensara.sdevice.aircleaner.core;

import java.util.HashMap;
import java.util.Map;

public class Const {
	/**
	 * Passed to HttpUtils.configTimeout in MainActivity.login, in milliseconds: 15000 is 15
	 * seconds.
	 */
	public static final int HTTP_TIMEOUT = 15000;
	/**
	 * Sent as the X-Application-Id header of the login request.
	 */
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_Secret_Key = "YOUR_APP_SECRET_KEY";
	public static final String AIR_CLEAN_DEFALUT_NAME = "KJ705-P空气净化器";
	public static final String DEVICE_TITLE = "我的设备";
	public static final String FILTER_TITLE = "过滤网信息";
	public static final String SET_CITY_TITLE = "地区设置";
	public static final String ABOUTUS_TITLE = "关于我们";
	public static final String USERINFO_TITLE = "账号设置";
	public static final String FEEDBCK_TITLE = "意见反馈";
	public static final String EVALUATION_TITLE = "给我们评价";
	public static final String RESET_PWD_TITLE = "修改密码";
	public static final String MINE_TITLE = "我的";
	public static final String DEVICE_INDEX_TITLE = "KJ705-P智能空气净化器";
	public static final String ADD_DEVICE_TITLE = "添加设备";
	/**
	 * Commands like this are sent as raw payload bytes by DeviceActivity.pushMSG, which publishes
	 * them to the device's input topic.
	 */
	public static final String AIR_CLEANER_COMMAND_POWER_ON = "{\"action\":\"power\",\"data\":\"open\"}";
	public static final String AIR_CLEANER_COMMAND_POWER_OFF = "{\"action\":\"power\",\"data\":\"close\"}";

	/**
	 * The data values of the mode commands are the keys of modelMap below.
	 */
	public static final String AIR_CLEANER_COMMAND_MODE_AUTOMATIC = "{\"action\":\"mode\",\"data\":\"automatic\"}";
	public static final String AIR_CLEANER_COMMAND_MODE_SILENT = "{\"action\":\"mode\",\"data\":\"silent\"}";
	public static final String AIR_CLEANER_COMMAND_MODE_MANUAL = "{\"action\":\"mode\",\"data\":\"manual\"}";
	public static final String AIR_CLEANER_COMMAND_MODE_JINGYAN = "{\"action\":\"mode\",\"data\":\"jingyan\"}";

	/**
	 * Speed data values run from slowspeed to vhighspeed and match the keys of speedMap.
	 */
	public static final String AIR_CLEANER_COMMAND_SPEED_SLOW = "{\"action\":\"speed\",\"data\":\"slowspeed\"}";
	public static final String AIR_CLEANER_COMMAND_SPEED_LOW = "{\"action\":\"speed\",\"data\":\"lowspeed\"}";
	public static final String AIR_CLEANER_COMMAND_SPEED_MID = "{\"action\":\"speed\",\"data\":\"midspeed\"}";
	public static final String AIR_CLEANER_COMMAND_SPEED_HIGH = "{\"action\":\"speed\",\"data\":\"highspeed\"}";
	public static final String AIR_CLEANER_COMMAND_SPEED_VHIGH = "{\"action\":\"speed\",\"data\":\"vhighspeed\"}";

	/**
	 * The open and close data values match the keys of windMap.
	 */
	public static final String AIR_CLEANER_COMMAND_WIND_ON = "{\"action\":\"wind\",\"data\":\"open\"}";
	public static final String AIR_CLEANER_COMMAND_WIND_OFF = "{\"action\":\"wind\",\"data\":\"close\"}";

	/**
	 * This is not complete JSON, because it ends inside the data string. A timer value plus a
	 * closing quote and brace must be appended, so a value of 30 gives
	 * {"action":"timer","data":"30"}.
	 */
	public static final String AIR_CLEANER_COMMAND_TIMER = "{\"action\":\"timer\",\"data\":\"";
	/**
	 * Status request that DeviceActivity publishes on creation.
	 */
	public static final String AIR_CLEANER_COMMAND_CURRENT = "{\"action\":\"status\",\"data\":\"current\"}";

	public static final int AIR_CLEANER_UI_UPDATE_INTERVAL = 2000;

	public static final int DEVICE_INFO_UPDATE_INTERVAL = 2000;

	// error msg
	public static final String MSG_CHECK_WIFI_CONNECTED = "请检查网络状态..";
	public static final String MSG_REGIST_VAILDATE_TIME = "60秒内只能获取一次验证码";

	public static final String LOGIN_ERROR = "登录失败，请重试！";
	public static final String UPDATE_ISNEW = "现在已经是最新版本";
	public static final String PHONE_NUM_ERROR = "请填写正确的手机号码！";
	public static final String GET_USERINFO_ERROR = "获取个人信息失败";
	public static final String RESET_PWD_ERROR = "操作失败，请重试！";
	public static final String RESET_PWD_SUCCESS = "密码修改成功！";
	public static final String RESET_PWD_NO_MATCH = "确认密码错误";
	public static final String FORGET_PWD_SUCCESS = "重置密码成功！";
	public static final String USERINFO_SUCCESS = "修改成功";
	public static final String REGISTE_VAIL_EMPTY_ERROR = "请填写正确信息";
	public static final String REGISTE_PWD_EMPTY = "请先设置密码";
	public static final String REGISTE_ERROR = "注册失败！";
	public static final String SEND_VAILDATE_SUCCESS = "验证码发送成功！";
	public static final String SET_AIR_CLEAN_NAME_SUCCESS = "设备名字修改成功";
	public static final String DEL_AIR_CLEAN_NAME_MESSAGE = "确认是否删除设备！";
	public static final String DEL_AIR_CLEAN_NAME_SUCCESS = "设备删除成功！";
	public static final String PASSWORD_INPUT_EMPTY_ERROR = "密码不能为空！";
	public static final String PASSWORD_ONLY_SIX = "密码只能设为6位";
	public static final String PASSWORD_NO_MATCH = "密码验证错误";
	public static final String FEEDBACK_SUCCESS = "你的意见已经成功提交";
	public static final String FEEDBACK_ERROR = "提交失败，请重试！";
	public static final String FEEDBACK_EMPTY_ERROR = "意见反馈不能为空";
	public static final String DEVICE_PAIRING_ERROR = "该设备已被激活，请输入正确的设备密码！";
	public static final String DEVICE_SET_PASSWORD_ERROR = "设备密码不能大于或小于4位！";
	public static final String DEVICE_SETPASSWORD_TIMEOUT = "激活失败，请重试！";

	public static final String FILTER_NEED_REPLACE = "需更换";

	public static final String DEVICE_GRAPH_PM_EMPTY = "现在没有pm2.5数据，请稍后再试";
	public static final String DEVICE_GRAPH_RUNTIME_EMPTY = "现在没有设备运行时间数据，请稍后再试";

	/**
	 * Entries are added in an instance initializer of an anonymous HashMap subclass. The keys are
	 * mode data values and the values are display labels, so a cached "mode" of "silent" finds its
	 * label here.
	 */
	public static final Map modelMap = new HashMap() {
		{
			put("automatic", "智能");
			put("silent", "静音");
			put("manual", "手动");
			put("jingyan", "净烟");
		}
	};

	/**
	 * Same pattern for the five speed levels, from slowspeed to vhighspeed.
	 */
	public static final Map speedMap = new HashMap() {
		{
			put("slowspeed", "最低");
			put("lowspeed", "低");
			put("midspeed", "中");
			put("highspeed", "高");
			put("vhighspeed", "最高");
		}
	};

	/**
	 * Typed String map for the wind states open and close.
	 */
	public static final Map<String, String> windMap = new HashMap<String, String>() {
		{
			put("close", "关闭");
			put("open", "开启");
		}
	};
}
