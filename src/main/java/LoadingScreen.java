/**
 * Runs a long load off the game loop: stage 3 boots the game, 1 starts a new game, 2 continues
 * the saved one. loadStage becomes 3 when it is done.
 */
public final class LoadingScreen implements Runnable {
    private final GameScene scene;
    private final int stage;

    public LoadingScreen(GameScene scene, int stage) {
        this.scene = scene;
        this.stage = stage;
        new Thread(this).start();
    }

    public final void run() {
        switch (this.stage) {
            case 1:
                this.scene.startGame();
                break;
            case 2:
                this.scene.loadGame();
                break;
            default:
                this.scene.canvas.initialize();
                break;
        }
        this.scene.loadStage = 3;
    }
}
