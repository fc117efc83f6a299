package com.privibex.model

/*
登录结果
 */
enum class YIMEnum_LoginResult {

    // 成功
    Success,

    // 失败
    Failed,

    // 异常
    Exception

}
