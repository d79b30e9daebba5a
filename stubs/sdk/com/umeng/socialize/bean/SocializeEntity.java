// Stand-in for the Umeng social SDK's share result entity: carries nothing.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
