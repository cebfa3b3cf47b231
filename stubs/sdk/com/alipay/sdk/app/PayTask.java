// Stand-in for the Alipay SDK: no Alipay client exists here, so every payment comes back unpaid, as cancelled
// by the user: "resultStatus={6001};memo={...};result={}". It never answers 9000 (paid).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showPayLoading) {
        return "resultStatus={6001};memo={no Alipay client: payment cancelled};result={}";
    }
}
