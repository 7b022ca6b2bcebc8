/*
 * Holds the text for the usage-agreement screen: a fixed title constant and a function that
 * returns the full agreement body as a single string.
 */
package com.talnotec.quotes.ui.profile

object AgreementTexts {
    /**
     * Declared const, so the compiler can place this title directly wherever it is used.
     */
    const val USER_AGREEMENT_TITLE: String = "使用协议"

    /**
     * Returns the body from a raw multi-line literal; trimIndent removes the shared leading
     * indentation and the blank first and last lines, so the source indentation never reaches the
     * screen.
     */
    fun userAgreement(): String {
        return """
            智投行情用户使用协议
            
            生效日期：2026-02-18
            
            1. 协议说明
            欢迎使用智投行情。本协议是您与智投行情运营方之间就软件使用、数据服务与风险提示等事项达成的约定。您安装、登录或使用本软件即视为已阅读并同意本协议。
            
            2. 服务内容
            智投行情为用户提供证券市场公开信息展示、资讯浏览、行情观察、自选管理及会员增值服务。具体功能以客户端实际展示和服务端配置为准。
            
            3. 数据与免责声明
            3.1 软件内行情、资讯、公告等数据来源于第三方公开渠道或合作接口，仅供参考。
            3.2 任何数据延迟、缺失、误差、接口中断均不构成投资建议或收益承诺。
            3.3 用户应独立判断投资风险，自主决策并承担相应后果。
            
            4. 账户与安全
            4.1 用户应妥善保管账号、密码及验证码，不得转借、出租或出售账号。
            4.2 因用户保管不善造成的风险（含资金损失、信息泄露）由用户自行承担。
            4.3 平台可基于安全需要对异常登录、异常请求进行限制或验证。
            
            5. 会员与支付
            5.1 会员服务包含但不限于专属功能入口、增值内容与优先服务能力。
            5.2 会员价格、周期、权益说明以支付下单页与订单结果为准。
            5.3 已生效会员权益按规则执行，非因平台重大故障一般不支持退费。
            
            6. 用户行为规范
            用户不得利用本软件从事违法违规行为，包括但不限于爬虫滥用、接口攻击、传播虚假信息、侵犯他人权益等。平台有权采取限权、封禁等措施。
            
            7. 知识产权
            软件界面、功能设计、代码实现及整理内容受相关法律保护。未经许可，不得复制、改编、反编译、传播或用于商业性再分发。
            
            8. 协议变更
            平台可根据业务、法规或合规要求对本协议进行更新。更新后继续使用软件即视为接受最新版本协议。
            
            9. 联系方式
            客服邮箱：support@mail.example
        """.trimIndent()
    }
}
