// Stand-in for the Tencent open SDK's QQ share class: a type only.
package com.tencent.connect.share;

public class QQShare {
}
