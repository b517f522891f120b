package com.solnolix.koalasdk.command;

/**
 * M2P codes are matched case-insensitively by DataParser against received frames. P2M codes start
 * the commands built by CommandCreator. Every code is exactly two hex digits.
 */
public class CommandDefinition {
    public static final String CMD_M2P_BABY_STATUS = "01"; // 현재 코알라의 상태 값 및 센서 값 (실시간 데이터)
    public static final String CMD_M2P_BR_SCOPE = "02"; // 실시간 호흡 데이터
    public static final String CMD_M2P_TEMPERATURE = "04"; // 매트의 온도
    public static final String CMD_M2P_CONFIG = "05"; // 코알라 설정값
    public static final String CMD_M2P_MAT_VERSION = "0A";
    public static final String CMD_M2P_BT_VERSION = "0D";
    public static final String CMD_M2P_MODEL_NAME = "26";
    public static final String CMD_M2P_SLEEP_LOG = "23";
    public static final String CMD_M2P_SYNC_SETTINGS = "25";
    public static final String CMD_M2P_TIME = "24";
    public static final String CMD_P2M_BS = "52"; // 실시간 데이터 요청
    public static final String CMD_P2M_VERSION = "55"; // 안드로이드의 OS 버전 정보
    public static final String CMD_P2M_MAT_VERSION = "5C";
    public static final String CMD_P2M_BT_VERSION = "5F";
    public static final String CMD_P2M_RESET = "60";
    public static final String CMD_P2M_MODEL_NAME = "67";
    public static final String CMD_P2M_SLEEP_LOG = "63"; // 수면 로그 요청
    public static final String CMD_P2M_TIME = "53"; // 시간 설정
    public static final String CMD_P2M_REQUEST_TIME = "64"; // 시간 요청
    public static final String CMD_P2M_CHANGE_BT_NAME = "62";
    public static final String CMD_P2M_SET_CELSIUS = "66"; // 온도 출력
    /**
     * Ends every outgoing command. While parsing it also ends a model name and lets an unknown
     * frame be skipped.
     */
    public static final String CMD_END = "FF"; // 명령어 종료
}
