/*
 * Holds the app-wide payment-method constants, each created once when the class loads.
 */
package cy0j.ce.ceclient.common;

import cy0j.ce.ceclient.entites.PayMethod;

public class Constants {

	/**
	 * 支付方式，id 即下单时发给服务器的 pay_method。没有设置默认支付方式时使用货到付款。
	 */
	public static final PayMethod PAY_METHOD_ALIPAY = new PayMethod(1, "支付宝");

	public static final PayMethod PAY_METHOD_WEIXIN = new PayMethod(2, "微信支付");

	public static final PayMethod PAY_METHOD_CASH = new PayMethod(3, "货到付款");

}
