// Stand-in for com.tencent.stat.MtaSDkException of the Tencent MTA analytics SDK (not served
// here), the failure StatService.startStatService declares.

package com.tencent.stat;

public class MtaSDkException extends Exception {
}
