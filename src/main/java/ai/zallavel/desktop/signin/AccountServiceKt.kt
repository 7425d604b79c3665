package ai.zallavel.desktop.signin
