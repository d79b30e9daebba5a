// Stand-in for the Tencent open SDK's QQ auth class: a type only.
package com.tencent.connect.auth;

public class QQAuth {
}
