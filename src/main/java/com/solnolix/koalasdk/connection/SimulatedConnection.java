/*
 * Simulates a device link in memory. Hex command strings given to writeData are parsed and
 * answered with hex replies, which are converted to bytes and passed to the registered
 * SimulatedResponse listener. One shared instance, built lazily by getInstance, holds a fixed hex
 * buffer that sleep-log requests slice by byte offset and length. The connection flag and the two
 * live-update timers are static, so connect(true) must come before writeData has any effect. Once
 * the flag goes false, the timer tasks cancel themselves on their next tick.
 */
package com.solnolix.koalasdk.connection;

import com.solnolix.koalasdk.command.CommandDefinition;
import com.solnolix.koalasdk.util.DateUtil;
import com.solnolix.koalasdk.util.ParseUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SimulatedConnection {  // This is singleton class

    /**
     * Receives every reply; each send is skipped while this is null, so commands still parse but
     * nothing is reported.
     */
    public SimulatedResponse simulatedResponseListener; // listener

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    static SimulatedConnection simulatedConnection = null;  // singleton instance
    /**
     * Gates writeData and is polled by both timer tasks; only connect changes it after creation.
     */
    static boolean connected;
    static boolean liveUpdate;
    /**
     * Replaced whenever a live-update command arrives, so at most one of each runs at a time.
     */
    static Timer statusTimer, sensorTimer;

    /**
     * Two hex characters per byte, so byte offsets from requests are doubled before slicing.
     */
    String data; // simulated device data (hex)

    /**
     * Flags are reset and the buffer is loaded only when the instance is first created; later
     * calls return the same object with its state untouched.
     */
    public static SimulatedConnection getInstance() { // Singleton

        if (simulatedConnection == null ) {

            simulatedConnection = new SimulatedConnection();

            liveUpdate = false;
            connected = false;

            // sample device data
            simulatedConnection.data = "07df0b18ffff092f192b100019273d1a001000191a201b0000001924391b20047f19253c1c01047f192a331d0000481933401d1f047f19323d1e00002b191c221e2e1000191d2f1e3b047f19323b1f01047f1935392000047f19343f2101017f192e412200017f19293f2301017f1921352334047f1926362400047f19333c2500017f192c3c26010015192b3a26091400191d23262d140019223727001400191c2828010080192f3e29000100192a3e2a00001b191f322a131000191c2c2b0100121928392c000020191f322d0100241921372d181400191e2e2e0014001922322e2a047f191f2d2f01047f19242e3000047f1926323100017f19283b3200007f1928403301017f19253e340000121924363409047f191f303500047f1928373601017f1925383701007f1924303800001b19223039010014192332392f10001926353a0100161923303b00002619283f0a2d00000027192232001f1000191f2d0033047f192a370101047f192b340200007f1927360300007f191f300401007f1923350500017f1920310601007f1921330700007f1925370800007f1922360901007f191d260a00007f19202b0b01017f191e310c01007f19233b0d00007f191e2f0e01007f191d2a1200017f1a283b1304007f191e2d1400017f19233d15000114191c2b1509047f1920301601047f1926331701017f19263718010010191a22181a047f191e2d1900047f1925321a01017f1925331a2f047f1923311b01007f1924331c01017f1926381d01017f19273c1e0101181922351f0000161924332001001d1927362101001e192533220100181920332300011819263e2400002019202d2501012a1923382601012119253227000121192436271b047f192b402800017f1923302901017f1922360b3d0b00007f19283d0c01017f19293d0d00010a1929400d24047f1920300e00007f1924380f00007f191b231001017f19283b1101047f191d311200017f192d401301017f192a401401012719283715000015191d2f150a047f1923351601017f1929381700007f191b291801007f19273f1900007f191c2d1931047f19253f1a01047f192d351b00007f1924361c00007f191d2f1d01000e191e311d19047f191c2f1e01047f192a3b1e3314001926381f000100192d3f2001010019253f21000016191f32210a047f191f2a2201047f192b36222b047f1926342300047f191e2a2401047f1929352501047f192b3c2600001319243527010022193a412800002e1939412900002f1924392a00002a1924372b0100231937402b0c047f1938402c00001c193a412d000019193c412d321400193e412e0114001937412f000100193c413001011a193c413018047f1927393100047f1927353200017f19283733010021193e423311047f1940423400017f192b4135010032191c2b36010031191d3137000032191f3138010031191b2739000035191e333a010030191c253a0d047f19283a3b01017f1925360c4000010024191c2601010026191f3302010026191d3303010023191e3304000027191d3305010027191b260600002c191b2407000024191b240800002e191e330901002c191b2a0a0000281922340b0000221920340c02001b191e300c26047f1923340d00047f1923360e01047f1921380f01047f191e321001047f19233d1100047f191f311200047f191f33130114001922331400000219232f1434140019283815000009192331151c140019253816011400192335170001001923371719047f19253b1800047f191d281901047f1922371a00047f19243a1b00047f191f331c01047f191e341d00047f191e331e00047f191c251f00047f191d2b2002047f191c2b2100047f191d282201047f1920332301047f191c322401047f191c262501047f191d272600047f191e2c2700047f1920322800047f192235290114001922342a01140019263f2b0114001920312c011400191f352d0114001920342e011400191d322f001400191c3330001400191b2531001400191b2532011400191c2c33001400191c3334001400191b2635001400191a2636001400191b2537001400191a2238011400191a2339011400191a223a001400191a253b011400191a280d320000140019213b01001400191a2802001400191a2403001400191c3304021400191a2205011400191c3306011400191a2807001400191a2408011400191c2b09001400191a2b0a001400191c320b001400191b2f0c001400191c320d001400191a2b0e001400191a270f011400191a2510001400191b2b11011400191b2a12011400191a2113011400191d2a14001400191b2a1501140019191f1600140019191f17011400191e3318001400191a2419011400191c2b1a00140019191f1b001400191b331c001400191a241d011400191d331e00140019213a1f011400192132200214001925322102140019213522011400191b2923011400191d2f24001400191f3325000100191e2e2601007f191b243001017f1a2d3a3101017f19263c32010136192a40330001361920373401047f1927393501017f1a313f3600017f1a1e323701017f1a1d273800017f1a28413901017f1a24383b01007f1a23390e330000007f1a21370101017f1a24370200017f1a1e320301017f1a1d2f0400017f1a22390501017f1a23380527047f1a253a0600047f1a1b290701047f1a1b260800001e1a1f310900001f1a23320a0101231a1a290b0000231a223d0c01002c1a1a260c0c047f1a1b240d0001161a1d310e0101161a20320f0100141a1e341f00007f1a25362001007f1a29382100007f1a22372200007f1a1e2c2301007f1a20312400007f1a1e2c2501007f1a1d272600007f1a243a2701007f1a1d282801007f1a20332900007f1a1e2d2a01007f1a1c262b01007f1a1d2d2c00017f1a22332d00011f1a28372d1b14001a25352e0100801a2c3f2f0101001a3b412f1814001a232f300101081a25393100000b1a223a3128047f1a212e3200047f1a37413300013d1a3240340100291a2d3f350101211a2f3b360100211a313d3612047f1a2d373700017f1a31413801017f1a253f3900007f1a21333a01007f1a22353b00017f1a202f0f460000001c1a2230010100131a202f0120047f1a212b0200007f1a293d0301017f1a22310401017f1a212f0500007f1a22320601007f1a23320700017f1a23340801017f1a243b090101321a23330a00012d1a222f0b01002d1a273c0c00002a1a212f0d00011d1a202f0e01011d1a202e0f0000291a24360f02047f1a262a1000007f1a2f411100017f1a22381200007f1a1c291300007f1a1a221400007f1a1a291501007f1a1b291601007f1a1c2d1700007f1a1c2c1800007f1a1c291901017f1a2c411936047f1a26371a01007f1a28391b00017f1a3a411c01017f1a3f421d01017f1a40421d31047f1a40421e00047f1a38411f01017f1a3141200001221a1f34210101221a1f2f220001221a1e2c230000221a2f40233910001a3241240110001a3941250100011a3541250e047f1a1f2f2600017f1a3e412624047f1a41422700007f1a3b41280100131a4042280b047f1a40412901001c1a37412909047f1a3b422a0000211a40422b0100191a40422c0000151a3e422d0100151a3d412e0000201a3e422f0000201a3e423001001c1a40423100002c1a4042320100301a41423238047f1a3d423301047f1a32403400047f1a23383501047f1a1b263600047f1a21383701002c1a1b2a3801002b1a223c390000241a1c2d3a01001f1a21343b0000271a1f351004000000171a1c2d010100191a3b41020100261a39410216047f1a3d41ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";

        }

        return simulatedConnection;
    }

    /**
     * The flag is set before the listener is notified, so a callback already sees the new state;
     * passing false also stops running live updates on their next tick.
     */
    public void connect(boolean flag) {

        SimulatedConnection.connected = flag;

        if(simulatedResponseListener != null) {
            simulatedResponseListener.koalaConnection(flag);
        }
    }

    /**
     * Input is dropped silently while disconnected, with no reply to the listener.
     */
    public void writeData(String data){

        if(!connected) {
            return;
        }

        // This data is handle as simulated input
        // pass data for process
        parseData(data);



    }

    /**
     * Reads one command byte (two hex characters) at a time. Each known command moves i past its
     * fixed length, and the reply is built only when the whole command fits in the string (i <=
     * j). tail tracks the end of the last consumed command, which is where scanning for an unknown
     * one begins.
     */
    public void parseData(String data) {

        int i = 0;

        // end index of the last parsed command; unknown commands are scanned from here
        int tail = 0;

        int j = data.length();

        while (i < j) {

            String cmd = data.substring(i, i + 2);

            if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_SLEEP_LOG)) { // request data command

                // Twelve characters in all: command byte, day flag, two-byte offset, one-byte
                // length and one trailing byte that is not read. For example, parameters
                // 02001020ff give day 2, offset 0x0010 = 16 and length 0x20 = 32.
                i = i + 2 + 10; // 10 command parameter length
                tail = i;

                if (i <= j) {

                    // get day flag
                    int day = Integer.parseInt(data.substring(i - 10, i - 8), 16);

                    // get offset
                    int offset = Integer.parseInt(data.substring(i - 8, i - 4), 16);

                    // get length
                    int length = Integer.parseInt(data.substring(i - 4, i - 2), 16);

                    // take into consideration of the date
                    Date today = new Date();

                    Date requestDay;

                    // The day flag is a single bit: 1, 2, 4, 8 and 16 select today back to four
                    // days ago, and any other value, 32 included, selects five days ago.
                    if (day == 1) {
                        requestDay = DateUtil.addDay(today, 0);
                    } else if (day == 2) {

                        requestDay = DateUtil.addDay(today, -1);
                    }
                    else if (day == 4) {
                        requestDay = DateUtil.addDay(today, -2);
                    }
                    else if (day == 8) {
                        requestDay = DateUtil.addDay(today, -3);
                    }
                    else if (day == 16) {
                        requestDay = DateUtil.addDay(today, -4);
                    } else {

                        requestDay = DateUtil.addDay(today, -5);

                    }

                    Calendar cal = DateUtil.getCalendar(requestDay);

                    // Offset 16 and length 32 select hex characters 32 to 96 of the buffer; a
                    // range past its end makes substring throw StringIndexOutOfBoundsException.
                    String dataBlock = simulatedConnection.data.substring(offset*2, (offset*2)+(length*2));

                    // Header: 0x23, the day flag, the year as four hex digits, the month made
                    // 1-based (Calendar months start at 0), the day of the month, then the
                    // request's offset and length echoed back before the slice.
                    String resultData = String.format("23%02x%04x%02x%02x%04x%02x", day, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), offset, length);

                    resultData += dataBlock;

                    if (simulatedResponseListener != null) {
                        simulatedResponseListener.dataReceived(ParseUtil.hexStringToByteArray(resultData));
                    }
                }


            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_BS)) { // live update on/off

                // Six characters: command byte, on/off flag byte and one trailing byte that is not
                // read.
                i = i + 2 + 4;
                tail = i;

                if (i <= j) {

                    int flag = Integer.parseInt(data.substring(i - 4, i - 2), 16);

                    // Both timers are stopped first, so repeated "on" commands never stack tasks;
                    // any flag other than 1 just leaves updates off.
                    if (statusTimer != null) {
                        statusTimer.cancel();
                        statusTimer = null;
                    }

                    if(sensorTimer != null) {
                        sensorTimer.cancel();
                        sensorTimer = null;
                    }

                    if (flag == 1) {

                        statusTimer = new Timer();
                        // Both tasks start immediately; status frames follow every 2000 ms, sensor
                        // frames every 100 ms, on each timer's own thread.
                        statusTimer.scheduleAtFixedRate(new StatusUpdate(), new Date(), 2000);

                        sensorTimer = new Timer();
                        sensorTimer.scheduleAtFixedRate(new SensorUpdate(), new Date(), 100);

                    }
                }

            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_MAT_VERSION)) {

                // Reply is constant: 0x0a, three fixed bytes and an ff terminator.
                i = i + 2 + 2;
                tail = i;

                if (i <= j) {

                    String resultData = String.format("0a%02x%02x%02xff", 14, 12, 24);
                    if (simulatedResponseListener != null) {
                        simulatedResponseListener.dataReceived(ParseUtil.hexStringToByteArray(resultData));
                    }
                }

            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_BT_VERSION)) {


                i = i + 2 + 2;
                tail = i;

                if (i <= j) {

                    // Reply is constant: 0x0d, two fixed bytes and an ff terminator.
                    String resultData = String.format("0d%02x%02xff",11,17);

                    if (simulatedResponseListener != null) {
                        simulatedResponseListener.dataReceived(ParseUtil.hexStringToByteArray(resultData));
                    }
                }

            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_MODEL_NAME)) { // product name

                i = i + 2 + 2;
                tail = i;

                if (i <= j) {

                    // Constant reply starting with byte 0x26 and padded out with ff bytes.
                    String resultData = "264B6F616C61ffffffffffffffffffffff";

                    if (simulatedResponseListener != null) {
                        simulatedResponseListener.dataReceived(ParseUtil.hexStringToByteArray(resultData));
                    }
                }

            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_RESET)) {

                // Reset and time commands are consumed (four characters each) but produce no
                // reply.
                i = i + 2 + 2;
                tail = i;

            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_TIME)) {

                i = i + 2 + 2;
                tail = i;


            } else if (cmd.equalsIgnoreCase(CommandDefinition.CMD_P2M_REQUEST_TIME)) { // get date

                i = i + 2 + 2;
                tail = i;

                if (i <= j) {


                    Calendar date = DateUtil.getCalendar(new Date());
                    // The year is split into its first two and last two decimal digits so that
                    // each part fits in one byte.
                    int century = date.get(Calendar.YEAR)/100;
                    int yearInCentury = date.get(Calendar.YEAR) % 100;
                    int month = date.get(Calendar.MONTH)+1;
                    int day = date.get(Calendar.DAY_OF_MONTH);
                    int hour = date.get(Calendar.HOUR_OF_DAY);
                    int minute = date.get(Calendar.MINUTE);
                    int second = date.get(Calendar.SECOND);

                    // Reply order: 0x24, day, month, century, two-digit year, hour, minute,
                    // second, ff.
                    String resultData = String.format("24%02x%02x%02x%02x%02x%02x%02xff", day, month, century, yearInCentury, hour, minute, second);

                    if (simulatedResponseListener != null) {
                        simulatedResponseListener.dataReceived(ParseUtil.hexStringToByteArray(resultData));
                    }
                }



            } else {

                // unknown command: skip up to the FF terminator
                while(!data.substring(tail,tail+2).equalsIgnoreCase(CommandDefinition.CMD_END)) {

                    tail += 2;

                }

                if (tail <= j) {

                    // Resumes just past the terminator.
                    i = tail + 2;

                } else {

                    i = tail;
                }

                // Keeps tail aligned with i for the next unknown-command scan.
                tail = i;
            }

        }

    }

    /**
     * Runs on the status timer's thread; when the connection flag is false it cancels its own
     * timer, clears the field and sends nothing.
     */
    class StatusUpdate extends TimerTask {
        @Override
        public void run() {

            if(!connected) {
                statusTimer.cancel();
                statusTimer = null;
                return;
            }

            if(simulatedResponseListener != null) {

                // random generate event status
                String resultData = "01";
                // Drawn fresh on each tick: room temperature 20 to 29 and body temperature 20 to
                // 24, each later written as one hex byte.
                int tempSelect = (int) (Math.random() * 50);
                int roomTemp = (int) ((Math.random() * 10) + 20);
                int bodyTemp = (int) ((Math.random() * 5) + 20);

                tempSelect=49;
                // The chosen branch sets the event byte (00, 01, 04 or 10); each frame is 01,
                // event byte, room, body, ff, e.g. room 25 and body 22 with event 10 give 0110191
                // 6ff without the space.
                if(tempSelect < 40) {
                    resultData += String.format("00%02x%02xff", roomTemp, bodyTemp);
                } else if(tempSelect < 44) {
                    resultData += String.format("01%02x%02xff", roomTemp, bodyTemp);
                } else if(tempSelect < 48) {
                    resultData += String.format("04%02x%02xff", roomTemp, bodyTemp);
                } else {
                    resultData += String.format("10%02x%02xff", roomTemp, bodyTemp);
                }

                simulatedResponseListener.dataReceived(ParseUtil.hexStringToByteArray(resultData));
            }

        }
    }

    /**
     * Runs on the sensor timer's thread, stopping its own timer once the connection flag is false.
     */
    class SensorUpdate extends TimerTask {
        @Override
        public void run() {

            if(!connected) {
                if(sensorTimer != null) {
                    sensorTimer.cancel();
                    sensorTimer = null;
                }
                return;
            }

            if(simulatedResponseListener != null) {

                // random generate sensor status
                String resultData = "0203"; // fiber optic

                // generate random sensor value
                int dataValue = (int) ((Math.random() * 100) + 50000);
                // The value lies in 50000 to 50099, so it always fills exactly four hex digits;
                // 50000 becomes c350.
                String result = String.format("%04x", dataValue);
                // swap to little-endian byte order
                String byteCodeResult = result.substring(2,4)+result.substring(0,2);

                // Sound is 35 to 39, one byte; with 50000 and 35 the frame is 020350c323ff, the
                // sensor value sent low byte first.
                int soundValue = (int) ((Math.random() * 5) + 35);
                resultData += byteCodeResult  + String.format("%02xff", soundValue);

                simulatedResponseListener.dataReceived(ParseUtil.hexStringToByteArray(resultData));
            }

        }
    }

    /**
     * Replaces any earlier listener; passing null stops all reporting without disconnecting.
     */
    public void setListener(SimulatedResponse listener) {
        this.simulatedResponseListener = listener;
    }
}
