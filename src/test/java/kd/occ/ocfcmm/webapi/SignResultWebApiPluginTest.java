/*
 * Runs SignResultWebApiPlugin end to end against JSON-file stubs. setUp points stub.data at a
 * temporary folder and starts a local ElecSignServer. Each test then copies stubs/data.json there,
 * sends encrypted sign notices and reads the saved contract back, so the sample file itself is
 * never written.
 */
package kd.occ.ocfcmm.webapi;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocfcmm.business.helper.HttpClientHelper;
import kd.occ.ocfcmm.stub.ElecSignServer;

public class SignResultWebApiPluginTest {

    private static final String UUID = "3f2a9c4e7b1d4e8a9c6f0b2d5e7a1c3b";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer elecSign;

    @Before
    public void setUp() throws IOException {
        System.setProperty("stub.data", folder.getRoot() + "/data.json");
        startElecSign(Paths.get("stubs/signfiles"));
    }

    @After
    public void tearDown() {
        elecSign.stop(0);
    }

    private void startElecSign(Path signFiles) throws IOException {
        // Port 0 lets the system pick a free port; the port it picked is read back into
        // elecsign.url.
        elecSign = ElecSignServer.start(0, UUID, signFiles);
        System.setProperty("elecsign.url", "http://localhost:" + elecSign.getAddress().getPort());
    }

    /* 样例数据，合同移到 formId 表单 */
    private static void resetData(String formId) throws IOException {
        // Each call starts again from the sample, so no round of a loop sees an earlier save.
        Files.copy(Paths.get("stubs/data.json"), BusinessDataServiceHelper.dataFile(), StandardCopyOption.REPLACE_EXISTING);
        JSONObject db = BusinessDataServiceHelper.read();
        // The sample holds the contract under ocfcmm_salcontract; moving the array under formId
        // lets the same contract stand for another form.
        db.put(formId, db.remove("ocfcmm_salcontract"));
        BusinessDataServiceHelper.write(db);
    }

    private static JSONObject contract(String formId) {
        return BusinessDataServiceHelper.read().getJSONArray(formId).getJSONObject(0);
    }

    private static Map<String, Object> notice(String key, String resultCode, String userId, String createTime) {
        JSONObject data = new JSONObject();
        data.put("resultCode", resultCode);
        data.put("contractNo", "HT0001");
        data.put("createTime", createTime);
        data.put("userId", userId);
        Map<String, Object> params = new HashMap<>();
        params.put("kdAppId", "kdapp001");
        // The payload is {"data":{...}} with data's JSON text embedded, encrypted under key, so a
        // caller can pass a key other than UUID.
        params.put("sign", HttpClientHelper.encryptAES(key, "{\"data\":" + data + "}"));
        return params;
    }

    private static ApiResult send(String userId) {
        // Result code "1" with a fixed createTime that the signdate assertion expects back
        // unchanged.
        return new SignResultWebApiPlugin().doCustomService(notice(UUID, "1", userId, "1765000000000"));
    }

    @Test
    public void onePartySignsInEachForm() throws IOException {
        for (String formId : new String[]{"ocfcmm_salcontract", "ocfcmm_salsupagrt", "ocfcmm_salendagrt"}) {
            resetData(formId);
            assertTrue(send("C001").getSuccess());
            // A lone signature from C001 gives E, while one from C002 (the second party, as the
            // next test notes) gives D.
            assertEquals("E", contract(formId).getString("signstatus"));
            assertEquals(1765000000000L, (long) contract(formId).getLong("signdate"));
            resetData(formId);
            assertTrue(send("C002").getSuccess());
            assertEquals("D", contract(formId).getString("signstatus"));
        }
    }

    @Test
    public void secondPartySignsAndSignFileIsAttached() throws IOException {
        // The attachment stub writes beside the data file, so the file lands in the temporary
        // folder under form, primary key 1001 and the contract name plus .pdf.
        Path attachment = folder.getRoot().toPath().resolve("attachments/ocfcmm_salsupagrt/1001/年度销售框架合同.pdf");
        resetData("ocfcmm_salsupagrt");
        send("C001");
        // The second signature completes the contract (B) and triggers the download, whose bytes
        // must equal stubs/signfiles/HT0001.pdf.
        assertTrue(send("C002").getSuccess());
        assertEquals("B", contract("ocfcmm_salsupagrt").getString("signstatus"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/signfiles/HT0001.pdf")), Files.readAllBytes(attachment));

        // 乙方先签；签章服务没有该文件，下载失败，合同仍然保存
        Files.delete(attachment);
        elecSign.stop(0);
        // An empty folder makes the download return a non-zero code; startElecSign also points
        // elecsign.url at the new port.
        startElecSign(folder.newFolder().toPath());
        resetData("ocfcmm_salsupagrt");
        send("C002");
        assertTrue(send("C001").getSuccess());
        assertEquals("B", contract("ocfcmm_salsupagrt").getString("signstatus"));
        assertFalse(Files.exists(attachment));
    }

    @Test
    public void badNoticesAreRefusedAndNothingIsSaved() throws IOException {
        SignResultWebApiPlugin plugin = new SignResultWebApiPlugin();
        resetData("ocfcmm_salcontract");
        String before = BusinessDataServiceHelper.read().toJSONString();
        // An empty parameter map is refused with error code 500.
        assertEquals("500", plugin.doCustomService(new HashMap<>()).getErrorCode());
        Map<String, Object> unknownApp = notice(UUID, "1", "C001", "1");
        unknownApp.put("kdAppId", "kdapp999");
        // Each notice breaks one thing: unknown app id, wrong key, result code "0", unknown user
        // C999, non-numeric createTime.
        for (Map<String, Object> params : Arrays.asList(unknownApp,
                notice("00000000000000000000000000000000", "1", "C001", "1"),
                notice(UUID, "0", "C001", "1"),
                notice(UUID, "1", "C999", "1"),
                notice(UUID, "1", "C001", "yesterday"))) {
            assertFalse(plugin.doCustomService(params).getSuccess());
        }
        // Comparing the whole file text shows that no refused notice wrote anything.
        assertEquals(before, BusinessDataServiceHelper.read().toJSONString());

        // contractsubject 中有两条 C001；合同未审核，C002 找不到合同
        JSONObject db = BusinessDataServiceHelper.read();
        db.getJSONArray("contractsubject").add(db.getJSONArray("contractsubject").get(0));
        db.getJSONArray("ocfcmm_salcontract").getJSONObject(0).put("billstatus", "A");
        BusinessDataServiceHelper.write(db);
        // The snapshot is taken after the edits, so only writes by the plugin would make the file
        // differ.
        before = BusinessDataServiceHelper.read().toJSONString();
        assertFalse(send("C001").getSuccess());
        assertFalse(send("C002").getSuccess());
        assertEquals(before, BusinessDataServiceHelper.read().toJSONString());
    }
}
