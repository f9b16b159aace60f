package com.privivel.uploader.upload;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.privivel.stubs.FtpStub;
import com.privivel.stubs.RestStub;
import com.privivel.stubs.S3Stub;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.ApiClient;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.model.Brand;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.CreateOrderRequest;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.model.UploadJob;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The FTP and S3 stand-ins on free ports (once per test JVM), the seeded brands' ftp_detail and
 * bucket_url pointed at them, and a signed-in session as the login screen leaves it.
 */
public final class UploadStandIns {

    public static final String NORTHWIND = "64a000000000000000000001"; // default FTP
    public static final String BLUEBIRD = "64a000000000000000000002";  // S3 only
    public static final String DEALER = "64b000000000000000000001";
    public static final String FOLDER_USER = "64b000000000000000000004";
    private static final String[] PRODUCT = {"661000000000000000000003", "660000000000000000000002"};
    private static final String[] STORY = {"661000000000000000000004", "660000000000000000000003"};

    private static FtpStub ftp;
    private static S3Stub s3;

    private UploadStandIns() {}

    /**
     * Both accessors lock the class, so two callers can't start the servers twice.
     */
    public static synchronized FtpStub ftp() throws Exception {
        start();
        return ftp;
    }

    public static synchronized S3Stub s3() throws Exception {
        start();
        return s3;
    }

    private static void start() throws Exception {
        if (ftp != null) return;
        // The REST stand-in numbers orders afresh in each JVM: drop jobs, receipts and files of
        // earlier runs (the test home is in the build folder).
        Path dir = Path.of(System.getProperty("user.home"), "stand-ins");
        for (Path old : new Path[] {AppConfig.APP_DIR.resolve("Upload"), AppConfig.APP_DIR.resolve("Receipts"), dir}) {
            if (Files.exists(old)) {
                try (var walk = Files.walk(old)) {
                    // Reverse order deletes children before their folders. A failed delete returns
                    // false and is ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        // Port 0 lets the system pick a free port. Brands get the actual port below.
        ftp = FtpStub.start(0, dir.resolve("ftp"));
        s3 = S3Stub.start(0, dir.resolve("s3"));
        RestStub rest = TestSupport.rest();
        for (ObjectNode brand : rest.store.list("brands")) {
            brand.put("bucket_url", s3.bucketUrl());
            brand.path("ftp_detail").forEach(d -> ((ObjectNode) d).put("ftp_port", ftp.port()));
        }
    }

    /**
     * Signs the user in with the brand applied, as LoginView does, after the upload queue was
     * reset as logging out does; returns the REST stand-in.
     */
    public static RestStub signIn(String userId, String brandId) throws Exception {
        start();
        TestSupport.startFx();
        // The queue is reset before the session state is cleared, in the order logging out uses.
        UploadQueueManager.getInstance().reset();
        RestStub rest = TestSupport.rest();
        ObjectNode user = rest.store.byId("users", userId);
        AppState state = AppState.getInstance();
        state.clear();
        state.setToken(rest.issueToken(user));
        // Reset after the new token is set, so an expiry flag from an earlier test doesn't end
        // this session.
        ApiClient.resetSessionExpiredFlag();
        state.setUserId(userId);
        state.setUserTypeCode(user.path("userTypeCode").asInt());
        state.setDealerId(user.path("dealer_id").asText(null));
        state.setPhotographerId(user.path("photographer_id").asText(null));
        state.applyBrand(RestStub.JSON.treeToValue(rest.store.byId("brands", brandId), Brand.class));
        return rest;
    }

    /** Places an order for the signed-in user's brand through the REST stand-in, as New Order does. */
    public static CreateOrderResponseItems placeOrder() throws Exception {
        AppState state = AppState.getInstance();
        // NORTHWIND orders use PRODUCT ids; every other brand uses STORY.
        String[] product = NORTHWIND.equals(state.getBrandId()) ? PRODUCT : STORY;
        CartItem item = new CartItem();
        item.setProduct_id(product[0]);
        item.setCategory_id(product[1]);
        item.setQuantity(1);
        item.setTitle("upload test");
        item.setStatus(1);
        CreateOrderRequest req = new CreateOrderRequest();
        req.setBrand_id(state.getBrandId());
        // A dealer orders for a fixed customer, and anyone else for their own photographer id.
        // Only a dealer sends a dealer id.
        req.setCustomer_name(state.isDealer() ? "64d000000000000000000002" : state.getPhotographerId());
        req.setDealer_id(state.isDealer() ? state.getDealerId() : null);
        req.setOrder_placed_by(state.getUserId());
        req.setPayment("cash");
        req.setCartArr(List.of(item));
        var resp = OrderApi.createOrder(req).get(15, TimeUnit.SECONDS);
        if (!resp.isSuccess()) throw new IllegalStateException(String.valueOf(resp.getMessage()));
        return resp.getItems();
    }

    /** Files of random bytes in dir. */
    public static List<File> files(Path dir, int count, int size) throws Exception {
        List<File> out = new ArrayList<>();
        // Seeded with count, so the same count always gives the same bytes. For example,
        // files(dir, 2, 1000) writes the same IMG_1.jpg and IMG_2.jpg every run.
        Random rnd = new Random(count);
        for (int i = 1; i <= count; i++) {
            byte[] b = new byte[size];
            rnd.nextBytes(b);
            out.add(Files.write(dir.resolve("IMG_" + i + ".jpg"), b).toFile());
        }
        return out;
    }

    /** The upload job New Order builds for a placed order (NewOrderScreen.buildUploadJob). */
    public static UploadJob job(CreateOrderResponseItems order, List<File> files) {
        AppState state = AppState.getInstance();
        UploadJob job = new UploadJob();
        job.setOrderId(order.getId());
        job.setOrderNumber(order.getOrder_number());
        job.setBrandId(state.getBrandId());
        job.setOrderDate(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        job.setCreatedAt(System.currentTimeMillis());
        // FTP is used exactly when the signed-in brand has a default FTP detail; otherwise the job
        // goes to the bucket.
        job.setUseFtp(FtpUploaderService.getDefaultFtpDetail() != null);
        job.setBucketName(state.getBucketName());
        job.setBucketUrl(state.getBucketUrl());
        job.setUserId(state.getUserId());
        for (File f : files) job.getFiles().add(new UploadFileEntry(f.getAbsolutePath(), f.getName(), "Glossy paper"));
        job.setTotalFiles(files.size());
        return job;
    }

    /** Where the job's files land: the key under the bucket, or the path under the FTP root. */
    public static String remoteDir(UploadJob job) {
        // An FTP job lands under "northwind/<brandId>/<orderDate>/<orderNumber>". A bucket job
        // uses the same path without the "northwind/" prefix.
        return (job.isUseFtp() ? "northwind/" : "") + job.getBrandId() + "/" + job.getOrderDate() + "/" + job.getOrderNumber();
    }

    /** The order record the REST stand-in holds. */
    public static ObjectNode order(String orderId) throws Exception {
        return TestSupport.rest().store.byId("orders", orderId);
    }

    /** Waits up to 60 s for the condition. */
    public static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 100 ms, so the condition is checked about 600 times before timing out.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }
}
