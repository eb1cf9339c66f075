package com.obnevex.wxapi;

import com.talrator.plugins.wechat.login.BaseWXEntryActivity;

/**
 * The activity WeChat calls back into with its login results: <package>.wxapi.WXEntryActivity.
 */
public class WXEntryActivity extends BaseWXEntryActivity {}
