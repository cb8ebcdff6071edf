// The tile path finder (A*) of the map: it searches the isometric tile grid whose collision flags are
// GameState.tileFlags (one byte per tile, read through QuestManager.tileIndex; bits in GameState). It is set
// up once per map (QuestManager.buildCollisionMap), told before each search which flag bits close a tile
// (setBlockMask), then searches from a start tile to a goal tile (QuestManager.fillMapBits). The path found
// stays until the next search: getNodeCount() tiles, node 0 the goal and node getNodeCount() - 1 the start
// tile (QuestManager.fillTileCoords copies them start first into a path slot the walkers follow).
class PathFinder {
    // the moves a search may take (search's `moves`): along a tile axis, across a tile corner
    static final int STRAIGHT = 1;
    static final int DIAGONAL = 2;

    int width;
    int height;
    byte[] tiles;
    int straightCost;
    int diagonalCost;
    // collision bits that close a tile (the start tile is never closed: the walker stands on it)
    int blockMask;
    // neighbours of a tile: 4 (along the axes only) or 8
    int directions;

    // the path found last, goal first
    int[] nodeX = new int[0];
    int[] nodeY = new int[0];
    int nodeCount;

    // per tile (row * width + col): cost from the start, the tile it was reached from (-1 none), and whether
    // it is unseen (0), in the open list (1) or done (2)
    int[] cost;
    int[] parent;
    byte[] state;
    // the open list: a binary heap of tiles ordered by cost + estimate
    int[] heap;
    int[] heapKey;
    int heapSize;

    // The grid is width x height tiles, flags from `tiles`; a step along an axis costs straightCost, one
    // across a corner diagonalCost; blockMask the bits that close a tile until setBlockMask changes them;
    // directions 4 or 8.
    void setup(int width, int height, byte[] tiles, int straightCost, int diagonalCost, int blockMask, int directions) {
        this.width = width;
        this.height = height;
        this.tiles = tiles;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.blockMask = blockMask;
        this.directions = directions;
        int size = width * height;
        cost = new int[size];
        parent = new int[size];
        state = new byte[size];
        heap = new int[size];
        heapKey = new int[size];
        nodeCount = 0;
    }

    // The collision bits that close a tile for the next searches (94: the walkers keep off buildings, the
    // map's edge, other walkers, monsters and the player; 4: only the edge; 0: nothing).
    void setBlockMask(int mask) {
        blockMask = mask;
    }

    // A path from (startX, startY) to (goalX, goalY) over the whole grid; moves: STRAIGHT, DIAGONAL or both.
    // Returns whether one was found (getNodeCount() > 0).
    boolean search(int startX, int startY, int moves, int goalX, int goalY) {
        return searchWithin(startX, startY, moves, goalX, goalY, 0, 0, width, height);
    }

    // The same, the search kept inside the window of w x h tiles at (fromX, fromY).
    boolean searchWithin(int startX, int startY, int moves, int goalX, int goalY, int fromX, int fromY, int w, int h) {
        nodeCount = 0;
        if (tiles == null) {
            return false;
        }
        int right = fromX + w < width ? fromX + w : width;
        int bottom = fromY + h < height ? fromY + h : height;
        int left = fromX > 0 ? fromX : 0;
        int top = fromY > 0 ? fromY : 0;
        if (!inside(startX, startY, left, top, right, bottom) || !inside(goalX, goalY, left, top, right, bottom)) {
            return false;
        }
        if (startX == goalX && startY == goalY) {
            parent[startY * width + startX] = -1;
            keepPath(startY * width + startX);
            return true;
        }
        if (isClosed(goalX, goalY)) {
            return false;
        }
        boolean straight = (moves & STRAIGHT) != 0;
        boolean diagonal = (moves & DIAGONAL) != 0 && directions == 8;
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }
        heapSize = 0;
        int start = startY * width + startX;
        int goal = goalY * width + goalX;
        cost[start] = 0;
        parent[start] = -1;
        state[start] = 1;
        push(start, estimate(startX, startY, goalX, goalY, diagonal));
        while (heapSize > 0) {
            int tile = pop();
            if (tile == goal) {
                keepPath(goal);
                return true;
            }
            state[tile] = 2;
            int col = tile % width;
            int row = tile / width;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) {
                        continue;
                    }
                    boolean across = dx != 0 && dy != 0;
                    if (across ? !diagonal : !straight) {
                        continue;
                    }
                    int nx = col + dx;
                    int ny = row + dy;
                    if (!inside(nx, ny, left, top, right, bottom) || isClosed(nx, ny)) {
                        continue;
                    }
                    // no cutting across the corner of a closed tile
                    if (across && (isClosed(col + dx, row) || isClosed(col, row + dy))) {
                        continue;
                    }
                    int next = ny * width + nx;
                    if (state[next] == 2) {
                        continue;
                    }
                    int g = cost[tile] + (across ? diagonalCost : straightCost);
                    if (state[next] == 1 && g >= cost[next]) {
                        continue;
                    }
                    cost[next] = g;
                    parent[next] = tile;
                    int key = g + estimate(nx, ny, goalX, goalY, diagonal);
                    if (state[next] == 1) {
                        raise(next, key);
                    } else {
                        state[next] = 1;
                        push(next, key);
                    }
                }
            }
        }
        return false;
    }

    int getNodeCount() {
        return nodeCount;
    }

    int getNodeX(int index) {
        return nodeX[index];
    }

    int getNodeY(int index) {
        return nodeY[index];
    }

    boolean inside(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    boolean isClosed(int x, int y) {
        return (tiles[QuestManager.tileIndex(x, y)] & blockMask) != 0;
    }

    // cost still to go: octile distance with corner steps, else the steps along the axes
    int estimate(int x, int y, int goalX, int goalY, boolean diagonal) {
        int dx = x < goalX ? goalX - x : x - goalX;
        int dy = y < goalY ? goalY - y : y - goalY;
        if (!diagonal) {
            return (dx + dy) * straightCost;
        }
        int across = dx < dy ? dx : dy;
        return across * diagonalCost + (dx + dy - 2 * across) * straightCost;
    }

    // the path back from the goal to the start, goal first
    void keepPath(int goal) {
        int n = 0;
        for (int t = goal; t != -1; t = parent[t]) {
            n++;
        }
        if (nodeX.length < n) {
            nodeX = new int[n];
            nodeY = new int[n];
        }
        int t = goal;
        for (int i = 0; i < n; i++) {
            nodeX[i] = t % width;
            nodeY[i] = t / width;
            t = parent[t];
        }
        nodeCount = n;
    }

    void push(int tile, int key) {
        int i = heapSize++;
        heap[i] = tile;
        heapKey[i] = key;
        up(i);
    }

    int pop() {
        int top = heap[0];
        heapSize--;
        if (heapSize > 0) {
            heap[0] = heap[heapSize];
            heapKey[0] = heapKey[heapSize];
            down(0);
        }
        return top;
    }

    // a tile of the open list got a cheaper way
    void raise(int tile, int key) {
        for (int i = 0; i < heapSize; i++) {
            if (heap[i] == tile) {
                heapKey[i] = key;
                up(i);
                return;
            }
        }
    }

    void up(int i) {
        while (i > 0) {
            int p = (i - 1) >> 1;
            if (heapKey[p] <= heapKey[i]) {
                return;
            }
            swap(i, p);
            i = p;
        }
    }

    void down(int i) {
        while (true) {
            int l = 2 * i + 1;
            int smallest = i;
            if (l < heapSize && heapKey[l] < heapKey[smallest]) {
                smallest = l;
            }
            if (l + 1 < heapSize && heapKey[l + 1] < heapKey[smallest]) {
                smallest = l + 1;
            }
            if (smallest == i) {
                return;
            }
            swap(i, smallest);
            i = smallest;
        }
    }

    void swap(int a, int b) {
        int t = heap[a];
        heap[a] = heap[b];
        heap[b] = t;
        t = heapKey[a];
        heapKey[a] = heapKey[b];
        heapKey[b] = t;
    }
}
