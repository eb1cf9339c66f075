/*
 * Declares an activity that takes all of its behaviour from BaseWXPayEntryActivity and adds
 * nothing of its own.
 */
package com.obnevex.wxapi;

import com.talrator.plugins.wechat.billing.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {}
