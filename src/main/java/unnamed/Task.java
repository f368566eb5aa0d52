package unnamed;

public final class Task {
    public int id;
    public String name;
    /** 0 not taken, 1 taken, 2 done, 3 given up. */
    public int state;
    public int reward;

    public Task(int id, String name, int reward) {
        this.id = id;
        this.name = name;
        this.reward = reward;
    }

    /** As ops 20 and 47 do, a notice is queued only when the task has a reward. */
    public void complete() {
        this.state = 2;
        if (this.reward != 0) {
            GameState.messageQueue.addElement(new Message("完成任务：" + this.name));
        }
    }
}
