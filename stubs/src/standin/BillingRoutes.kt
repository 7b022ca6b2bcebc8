/*
 * Stand-in billing (not the real backend nor a payment provider): replaces the membership plan,
 * order and redeem routes of app.market-data.example and the provider's H5 pay page on
 * pay.example. Orders are kept in memory and stay unpaid: nothing here takes a payment, and no
 * route grants membership (only a test's own Kotlin call, Accounts.grantMembership, does). Every
 * redeem code is refused.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BillingRoutes : Route {
    const val PAY_HOST = "pay.example"

    class Plan(
        val planCode: String, val title: String, val amount: String, val days: Int, val purchaseLimitMode: String,
        val purchaseLimitCount: Int, val allowStack: Boolean, val status: String, val sort: Int,
    )

    class Order(val outTradeNo: String, val userId: Int, val plan: Plan, val createdAt: Long)

    /** The plans as the backend stores them (not in display order); the weekly card is off sale. */
    val plans = listOf(
        Plan("vip_90", "季度卡", "78", 90, "count_per_user", 3, true, "enabled", 2),
        Plan("vip_30", "月卡", "30", 30, "", 0, true, "enabled", 2),
        Plan("vip_7", "周卡", "9.9", 7, "once_per_user", 0, false, "disabled", 0),
        Plan("vip_365", "年卡", "268", 365, "once_per_user", 0, false, "enabled", 1),
    )

    private val orders = LinkedHashMap<String, Order>()

    @Synchronized
    fun order(outTradeNo: String): Order? = orders[outTradeNo]

    @Synchronized
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host == PAY_HOST) return payPage(path, request)
        if (host != Accounts.HOST) return null
        val route = path.substringBefore('?')
        if (!route.startsWith("/api/v1/membership/") || route == "/api/v1/membership/status") return null
        if (request.method == "GET" && route == "/api/v1/membership/plans") return Accounts.ok(JSONArray(plans.map(::planJson)))
        val user = Accounts.authorize(request) ?: return Accounts.unauthorized()
        val body = if (request.method == "GET") JSONObject() else runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrDefault(JSONObject())
        return when {
            request.method == "POST" && route == "/api/v1/membership/orders" -> {
                val plan = plans.firstOrNull { it.planCode == body.optString("planCode") && it.status != "disabled" }
                    ?: return Accounts.fail("套餐不存在或已下架")
                val outTradeNo = "TQ" + SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(Date()) + "%04d".format(orders.size + 1)
                orders[outTradeNo] = Order(outTradeNo, user.id, plan, System.currentTimeMillis())
                Accounts.ok(JSONObject().put("outTradeNo", outTradeNo).put("payUrl", "https://$PAY_HOST/h5?order=$outTradeNo")
                    .put("qr", "").put("qrImgUrl", "").put("amount", plan.amount).put("title", plan.title))
            }
            request.method == "POST" && route == "/api/v1/membership/redeem" ->
                if (body.optString("code").isBlank()) Accounts.fail("请输入兑换码") else Accounts.fail("兑换码无效或已被使用")
            request.method == "GET" && route.startsWith("/api/v1/membership/orders/") -> {
                val outTradeNo = route.removePrefix("/api/v1/membership/orders/").removeSuffix("/detail")
                val order = orders[outTradeNo]?.takeIf { it.userId == user.id } ?: return Accounts.fail("订单不存在", 404)
                if (route.endsWith("/detail")) {
                    Accounts.ok(JSONObject().put("outTradeNo", outTradeNo).put("title", order.plan.title).put("days", order.plan.days)
                        .put("amount", order.plan.amount).put("status", "CREATED").put("membershipExpiresAtAfter", JSONObject.NULL).put("paidAt", ""))
                } else {
                    Accounts.ok(JSONObject().put("outTradeNo", outTradeNo).put("status", "CREATED").put("paid", false).put("membershipExpiresAt", ""))
                }
            }
            else -> null
        }
    }

    private fun planJson(plan: Plan): JSONObject = JSONObject().put("planCode", plan.planCode).put("title", plan.title)
        .put("amount", plan.amount).put("days", plan.days).put("memberType", "VIP会员").put("purchaseLimitMode", plan.purchaseLimitMode)
        .put("purchaseLimitCount", plan.purchaseLimitCount).put("allowStack", plan.allowStack).put("planGroup", "vip")
        .put("status", plan.status).put("sort", plan.sort)

    /** The provider's H5 page of an order: what is due and that it is unpaid; it takes no payment. */
    private fun payPage(path: String, request: RecordedRequest): MockResponse? {
        if (path.substringBefore('?') != "/h5") return null
        val order = orders[request.requestUrl?.queryParameter("order").orEmpty()]
            ?: return StandinServer.text(404, "<html><body><p>订单不存在</p></body></html>", "text/html; charset=utf-8")
        val html = "<html><head><meta charset=\"utf-8\"><title>收银台</title></head><body>" +
            "<h3>${order.plan.title}</h3><p>应付金额：¥${order.plan.amount}</p><p>订单号：${order.outTradeNo}</p>" +
            "<p>订单状态：待支付</p></body></html>"
        return StandinServer.text(200, html, "text/html; charset=utf-8")
    }
}
