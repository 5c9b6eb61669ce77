/*
 * A plain stand-in for the WeChat app (a sign-in service, not rebuilt), for Robolectric only.
 * install() puts a package com.tencent.mm with WeChat's public signature (the one the real OpenSDK
 * checks, read from the SDK) on the device, so that the SDK sends, and serves the content provider
 * that the SDK asks. It records what a customer-service request carries, and answerLogin() answers
 * the app's login request with the code it is given (null: the user cancelled) through the SDK,
 * as WeChat would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class WeChatApp extends ContentProvider {
    public static final String PACKAGE = "com.tencent.mm";

    /** appId, corpId and url of the last customer-service request */
    public static volatile String[] customerServiceChat;

    public static void install(Application app) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(WeChatApp.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** Waits for the app's login request, then answers it on this (the main) thread. */
    @SuppressWarnings("unchecked")
    public static void answerLogin(Application app, String code) throws Exception {
        Intent request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && PACKAGE.equals(started.getComponent().getPackageName())) {
                request = started;
            } else {
                Thread.sleep(10);
            }
        }
        if (request == null) {
            throw new IllegalStateException("no login request reached WeChat");
        }
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = req.transaction;
        resp.state = req.state;
        if (code == null) {
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        } else {
            resp.code = code;
        }
        String caller = request.getStringExtra("_mmessage_appPackage");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = caller;
        args.targetClassName = caller + ".wxapi.WXEntryActivity";
        args.content = "weixin://sendresp?appid=" + Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app, args);

        Intent answer = shadowOf(app).getNextStartedActivity();
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity((Class<Activity>) Class.forName(answer.getComponent().getClassName()), answer).setup();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("openCustomerServiceChat".equals(uri.getLastPathSegment())) {
            customerServiceChat = selectionArgs;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
